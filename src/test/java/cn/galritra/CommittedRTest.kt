/*
 * Walks every nested type of the two R classes by reflection and checks that each static int field
 * resolves, in the running resource table, to a resource with the same type name and entry name.
 */
package cn.galritra

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The hand-kept R classes name the very ids that the linked resource table gives. */
@RunWith(RobolectricTestRunner::class)
class CommittedRTest {
    @Test
    fun everyCommittedIdNamesItsResource() {
        val res = RuntimeEnvironment.getApplication().resources
        for (r in listOf(R::class.java, cn.galritra.auboweb.R::class.java)) {
            for (type in r.declaredClasses) {
                for (field in type.declaredFields) {
                    val id = field.getInt(null)
                    val name = "${type.simpleName}/${field.name}"
                    assertEquals(name, type.simpleName, res.getResourceTypeName(id))
                    // Entry names may contain dots where the matching fields have underscores, so
                    // dots are mapped before comparing.
                    assertEquals(name, field.name, res.getResourceEntryName(id).replace('.', '_'))
                }
            }
        }
    }
}
