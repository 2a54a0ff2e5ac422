#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that exists (the app's res/ and
the unpacked libraries' res/) to its value in the hand-written com/caltatec/R.java, and
res/values/ids.xml for the R.id names that layouts use. Run after adding resources."""
import os, re, sys
top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, 'src/main/res')
libs = [os.path.join(top, 'app/target/aar', n, 'res') for n in ('recyclerview-v7', 'ultra-ptr')]
rsrc = open(os.path.join(top, 'src/main/java/com/caltatec/R.java'), encoding='utf-8').read()

values = {}
cur, depth = None, 0
for ln in rsrc.split('\n'):
    m = re.match(r'\s*public static final class (\w+)\s*\{', ln)
    if m and depth == 1:
        cur = m.group(1)
    depth += ln.count('{') - ln.count('}')
    if cur and cur != 'styleable':
        for mm in re.finditer(r'int\s+(\w+)\s*=\s*(0[xX][0-9a-fA-F]+|\d+)', ln):
            values[(cur, mm.group(1))] = int(mm.group(2), 0)
    if depth == 1:
        cur = None

found, layout_ids = set(), set()
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'array': 'array',
              'string-array': 'array', 'integer-array': 'array', 'attr': 'attr', 'integer': 'integer',
              'bool': 'bool', 'plurals': 'plurals', 'drawable': 'drawable'}
for d in [res] + [l for l in libs if os.path.isdir(l)]:
    for folder in sorted(os.listdir(d)):
        kind = folder.split('-')[0]
        for f in sorted(os.listdir(os.path.join(d, folder))):
            p = os.path.join(d, folder, f)
            if kind == 'values':
                if f in ('public.xml', 'ids.xml'):
                    continue
                s = open(p, encoding='utf-8').read()
                for tag, name in re.findall(r'<([\w-]+)\s[^>]*?name="([\w.]+)"', s):
                    if tag == 'item':
                        t = re.search(r'<item\s[^>]*type="(\w+)"[^>]*name="%s"|<item\s[^>]*name="%s"[^>]*type="(\w+)"' % (name, name), s)
                        if t:
                            found.add((t.group(1) or t.group(2), name))
                    elif tag in VALUE_TAGS:
                        found.add((VALUE_TAGS[tag], name.replace('.', '_')))
            else:
                found.add((kind, f.split('.')[0]))
                if f.endswith('.xml'):
                    for n in re.findall(r'@\+id/(\w+)', open(p, encoding='utf-8').read()):
                        layout_ids.add(n)

ids = sorted(n for (t, n) in values if t == 'id')
with open(os.path.join(res, 'values/ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for n in ids:
        out.write('    <item type="id" name="%s"/>\n' % n)
    out.write('</resources>\n')
for n in ids:
    found.add(('id', n))

with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (t, n) in sorted(found, key=lambda k: (values.get(k, 0), k)):
        if (t, n) in values:
            out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (t, n, values[(t, n)]))
    out.write('</resources>\n')
print('pinned', sum(1 for k in found if k in values), 'of', len(found), 'resources')
