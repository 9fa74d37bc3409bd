#!/usr/bin/env python3
"""After genres.py: strings whose names say they are a host, a scheme, a URL or an intent action get
values that work on this machine (the stubs/ servers on loopback) instead of the humanized name.
Usage: fixstrings.py ROOT"""
import re, sys
p = sys.argv[1] + '/src/main/res/values/strings.xml'
s = open(p).read()
def fix(m):
    name, value = m.group(1), m.group(2)
    if value != (name.replace('_', ' ').strip()[:1].upper() + name.replace('_', ' ').strip()[1:]).replace("'", "\\'"):
        return m.group(0)  # written by hand
    if name.endswith('_host'): value = 'localhost'
    elif name.endswith('_scheme'): value = 'http'
    elif name.endswith('_url'): value = 'http://localhost/' + name[:-4]
    elif name.startswith('action_') and name.upper() == name.upper(): value = 'ru.pelraro.action.' + name[7:].upper()
    else: return m.group(0)
    return '<string name="%s">%s</string>' % (name, value)
s = re.sub(r'<string name="([^"]+)">([^<]*)</string>', fix, s)
open(p, 'w').write(s)
