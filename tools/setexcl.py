#!/usr/bin/env python3
"""setexcl.py ROOT EXCLUDED_TXT: write the excluded list (plus any A.N.java pieces) into ROOT/pom.xml."""
import sys,os,re,glob
root,exf=sys.argv[1],sys.argv[2]
excl=[l.strip() for l in open(exf) if l.strip()]
src=root+'/src/main/java'
pieces=[os.path.relpath(f,src) for f in glob.glob(src+'/**/*.java',recursive=True) if re.search(r'\.\d+\.java$',f)]
excl=sorted(set(excl+pieces))
p=root+'/pom.xml'; s=open(p).read()
a=s.index('    <excluded.sources>\n')+len('    <excluded.sources>\n'); b=s.index('    </excluded.sources>')
s=s[:a]+',\n'.join('      '+e for e in excl)+'\n'+s[b:]
open(p,'w').write(s)
print('excluded',len(excl))
