#!/usr/bin/env python3
"""Turn `mvn dependency:tree -Dverbose` output into a flat, Gradle-like (highest version wins,
aar if any path says aar) list of <dependency> entries, each with a *:* exclusion.
Usage: gen-lock.py tree-verbose.txt > deps.xml"""
import re, sys
from collections import defaultdict
coord = re.compile(r'([\w.\-]+):([\w.\-]+):(jar|aar|pom):(?:([\w.\-]+):)?([\w.\-\[\],()]+):(compile|runtime|test|provided|system)')
vers, types = defaultdict(set), defaultdict(set)
skip_depth = None
lines = open(sys.argv[1]).read().splitlines()[1:]
def key(v): return [(0, int(x)) if x.isdigit() else (1, x) for x in re.split(r'[.\-]', v)]
for ln in lines:
    depth = len(re.match(r'^[|+\\\- ]*', ln).group(0)) // 3
    if skip_depth is not None and depth > skip_depth: continue
    skip_depth = None
    m = coord.search(ln)
    if not m: continue
    g, a, t, cl, v, sc = m.groups()
    if sc in ('test', 'provided', 'system'):
        skip_depth = depth; continue
    types[(g, a)].add(t)
    for x in re.findall(r'\d+(?:\.\d+)+(?:-[\w]+)*', v + ' ' + ' '.join(re.findall(r'(?:conflict with|managed from) ([^ )]+)', ln))):
        vers[(g, a)].add(x)
# Gradle-like alignment: atomic groups / KMP root+platform artifacts share the highest version
ATOMIC = ('androidx.lifecycle', 'androidx.compose.ui', 'androidx.compose.foundation', 'androidx.compose.animation',
          'androidx.compose.runtime', 'androidx.activity', 'androidx.appcompat', 'androidx.emoji2', 'androidx.collection',
          'org.jetbrains.kotlin', 'org.jetbrains.kotlinx')
FORCE_AAR = set(x.strip() for x in open(sys.argv[2]).read().split()) if len(sys.argv) > 2 else set()
best = {ga: max(v, key=key) for ga, v in vers.items()}
for grp in ATOMIC:
    ks = [ga for ga in best if ga[0] == grp and not ga[1].startswith(('atomicfu', 'kotlinx-serialization'))]
    if ks:
        top = max((best[k] for k in ks), key=key)
        for k in ks: best[k] = top
import os, glob
SKIP = {'org.jetbrains.kotlin:kotlin-stdlib-common'}   # metadata-only, no jar
def packaging(g, a, v):
    d = os.path.expanduser(f'~/.m2/repository/{g.replace(".", "/")}/{a}')
    for p in [f'{d}/{v}/{a}-{v}.pom'] + sorted(glob.glob(f'{d}/*/{a}-*.pom'), reverse=True):
        if os.path.exists(p):
            m = re.search(r'<packaging>(\w+)</packaging>', open(p, errors='replace').read())
            return m.group(1) if m else 'jar'
    return 'jar'
for (g, a) in sorted(vers):
    if f'{g}:{a}' in SKIP: continue
    v = best[(g, a)]
    t = 'aar' if ('aar' in types[(g, a)] or f'{g}:{a}' in FORCE_AAR or packaging(g, a, v) == 'aar') else 'jar'
    ty = '' if t == 'jar' else '<type>aar</type>'
    print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{ty}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
