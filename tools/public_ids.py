#!/usr/bin/env python3
"""Writes res/values/public.xml: every resource defined under res/ that R.java of the first commit names is pinned
to the id R.java gives it; and res/values/ids.xml, the layouts' ids it pins (aapt pins only declared ids).
Run from the top of the checkout after adding resources."""
import os, re

def parse(path='src/main/java/com/android/dxtop/launcher/R.java'):
    """{type: {name: id}} for the int ids of R.java (styleables left out)."""
    out, cur = {}, None
    for line in open(path):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m: cur = m.group(1); out.setdefault(cur, {}); continue
        m = re.match(r'\s*public static final int (\w+) =\s*(0x[0-9a-fA-F]+)?', line)
        if m and cur != 'styleable':
            out[cur][m.group(1)] = m.group(2)
    return out

R = parse()
defined = {}  # (type, rname) -> resource name as written
layout_ids, value_ids = set(), set()
def add(t, name):
    defined[(t, name.replace('.', '_'))] = name
for d in sorted(os.listdir('res')):
    base = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join('res', d))):
        p = os.path.join('res', d, f)
        text = open(p, errors='ignore').read() if f.endswith('.xml') else ''
        for m in re.finditer(r'@\+id/(\w+)|<enum name="(\w+)"', text):
            add('id', m.group(1) or m.group(2))
            if m.group(1) and base != 'values':
                layout_ids.add(m.group(1))
        if base == 'values':
            if f in ('public.xml', 'ids.xml'):
                continue
            for m in re.finditer(r'<(string-array|integer-array|string|color|dimen|bool|integer|style|attr|array|item)\b([^>]*)>', text):
                tag, attrs = m.group(1), m.group(2)
                nm = re.search(r'name="([^"]+)"', attrs)
                if not nm:
                    continue
                if tag == 'item':
                    ty = re.search(r'type="(\w+)"', attrs)
                    if not ty:
                        continue
                    tag = ty.group(1)
                    if tag == 'id':
                        value_ids.add(nm.group(1))
                tag = {'string-array': 'array', 'integer-array': 'array', 'integer': 'integer'}.get(tag, tag)
                if tag == 'attr' and nm.group(1).startswith('android:'):
                    continue
                add(tag, nm.group(1))
        else:
            add(base, f.split('.')[0])
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Pins each resource to the id the first commit\'s R.java gives it. -->', '<resources>']
for (t, rname), name in sorted(defined.items(), key=lambda kv: (kv[0][0], R.get(kv[0][0], {}).get(kv[0][1]) or '', kv[0][1])):
    rid = R.get(t, {}).get(rname)
    if rid:
        lines.append('    <public type="%s" name="%s" id="%s" />' % (t, name, rid))
lines.append('</resources>')
ids = sorted(i for i in layout_ids - value_ids if R.get('id', {}).get(i))
open('res/values/ids.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<!-- The layouts\' ids, declared so that public.xml can pin them. -->\n<resources>\n'
    + ''.join('    <item type="id" name="%s" />\n' % i for i in ids) + '</resources>\n')
open('res/values/public.xml', 'w').write('\n'.join(lines) + '\n')
