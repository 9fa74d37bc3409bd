#!/usr/bin/env python3
"""Rewrite README's 'Not yet in the build' list from pom.xml's excluded.sources."""
import re,collections,subprocess
import os; ROOT=os.environ.get('ROOT','/work/main'); R=ROOT+'/README.md'; s=open(R).read()
p=open(ROOT+'/pom.xml').read()
ex=[x.strip() for x in p[p.index('<excluded.sources>')+18:p.index('</excluded.sources>')].split(',') if x.strip()]
first=set(subprocess.run(['git','ls-tree','-r','--name-only','d901219','src/main/java'],capture_output=True,text=True,cwd=ROOT).stdout.split())
first={f.replace('src/main/java/','') for f in first}
new=[e for e in ex if e not in first]
tx=[x.strip() for x in p[p.index('<excluded.tests>')+15:p.index('</excluded.tests>')].split(',') if x.strip()]
TESTS=('Tests that exercise classes still out of the build are left out of test compilation the same\nway (`excluded.tests` in `pom.xml`): '+', '.join('`'+t.rsplit('/',1)[-1][:-5]+'`' for t in tx)+'.\n\n') if tx else ''
fc=[e for e in ex if e in first]
c=collections.Counter(e.rsplit('/',1)[0] for e in fc)
lines=[f"- `src/main/java/{d}/`: {n} file{'s' if n>1 else ''}" for d,n in sorted(c.items())]
head='## Not yet in the build\n'
i=s.index(head)
body=head+'''
These first-commit files use classes, members or resources that are still missing (the
rows of `../shared/gaps.tsv`), directly or through another excluded file; each issue brings
its part in.

'''+TESTS+'\n'.join(lines)+'\n'
if new:
    body+='''
Classes written for the gaps that wait on other missing classes before they compile
(they are on the same list until then):

'''+'\n'.join(f'- `src/main/java/{e}`' for e in new)+'\n'
s=s[:i]+body
open(R,'w').write(s)
print(len(fc),'first-commit excluded;',len(new),'new excluded')
