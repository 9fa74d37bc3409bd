#!/usr/bin/env python3
"""Which files of src/main/java compile: javac and kotlinc over all of them, dropping the files with
errors until none are left (a fixed point). Writes $WORK/included.txt and $WORK/excluded.txt;
setexcl.py then writes the excluded list into pom.xml, genres.py adds value resources and
placeholder drawables for the R names the included files use.
Set up once: mvn -q -B generate-sources && mvn -q dependency:build-classpath -Dmdep.outputFile=/tmp/cp.txt,
then unzip every target/aar-x/*/classes.jar into $AARCLASSES (default /tmp/ana/aarclasses).
Usage: ROOT=/work/main WORK=/tmp/ana python3 tools/analyze.py [extra source dirs, e.g. stubs]"""
import os, re, subprocess, sys, glob, shutil
ROOT=os.environ.get('ROOT','/work/main')
W=os.environ.get('WORK','/tmp/ana')
os.makedirs(W,exist_ok=True)
SRC=ROOT+'/src/main/java'
M2=os.path.expanduser('~/.m2/repository')
cp=open('/tmp/cp.txt').read().strip()
cp=''+os.environ.get('AARCLASSES','/tmp/ana/aarclasses')+':'+cp
extra_src=[a for a in sys.argv[1:]]  # additional source dirs always compiled (stubs etc)
def allfiles(ext, base=SRC):
    out=[]
    for dp,dn,fn in os.walk(base):
        for f in fn:
            if f.endswith(ext) and not re.search(r'\.\d+\.java$', f): out.append(os.path.join(dp,f))
    return sorted(out)
# fake R
refs={}
for f in allfiles('.java')+allfiles('.kt'):
    s=open(f,encoding='utf-8',errors='replace').read()
    if 'com.my.mail.R' not in s and not f.startswith(SRC+'/com/my/mail'): continue
    for t,n in re.findall(r'\bR\.([a-z]+)\.([A-Za-z0-9_]+)', s):
        refs.setdefault(t,set()).add(n)
os.makedirs(W+'/fakeR/com/my/mail',exist_ok=True)
v=0x7f000000
with open(W+'/fakeR/com/my/mail/R.java','w') as w:
    w.write('package com.my.mail;\npublic final class R {\n')
    for t,ns in sorted(refs.items()):
        w.write(f' public static final class {t} {{\n')
        for n in sorted(ns):
            v+=1
            if t=='styleable' and '_' not in n: w.write(f'  public static final int[] {n} = {{}};\n')
            else: w.write(f'  public static final int {n} = {v};\n')
        w.write(' }\n')
    w.write('}\n')
extra=[]
extra_kt=[]
for d in extra_src: extra+=allfiles('.java',d); extra_kt+=allfiles('.kt',d)
fakeR=[W+'/fakeR/com/my/mail/R.java'] if os.environ.get('REALR')!='1' else glob.glob(ROOT+'/target/generated-sources/r/**/*.java',recursive=True)
KCP=':'.join(glob.glob(M2+'/org/jetbrains/kotlin/kotlin-compiler-embeddable/2.4.21/*.jar')+glob.glob(M2+'/org/jetbrains/kotlin/kotlin-stdlib/2.4.21/*.jar')+glob.glob(M2+'/org/jetbrains/kotlin/kotlin-script-runtime/2.4.21/*.jar')+glob.glob(M2+'/org/jetbrains/kotlin/kotlin-daemon-embeddable/2.4.21/*.jar')+glob.glob(M2+'/org/jetbrains/intellij/deps/trove4j/*/*.jar')+glob.glob(M2+'/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/*.jar')+glob.glob(M2+'/org/jetbrains/annotations/13.0/*.jar'))
def javac(files, kout):
    shutil.rmtree(W+'/jout',ignore_errors=True); os.makedirs(W+'/jout')
    open(W+'/jfiles','w').write('\n'.join(files+extra+fakeR))
    r=subprocess.run(['javac','-d',W+'/jout','-cp',cp+':'+kout,'-Xmaxerrs','100000','-proc:none','-nowarn','-encoding','UTF-8','-implicit:none','@'+W+'/jfiles'],capture_output=True,text=True)
    bad=set(re.findall(r'^(/\S+?\.java):\d+: error', r.stdout+r.stderr, re.M))
    if r.returncode and not bad: print((r.stdout+r.stderr)[-3000:]); sys.exit(1)  # a crash, not a clean pass
    return bad, r.stdout+r.stderr
def kotlinc(files, java_files):
    # as the Maven build does: Kotlin first, seeing the Java sources of the build; javac after it
    shutil.rmtree(W+'/kout',ignore_errors=True); os.makedirs(W+'/kout')
    if not files: return set(), ''
    r=subprocess.run(['java','-Xmx3g','-cp',KCP,'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler','-d',W+'/kout','-cp',cp,'-jvm-target','17','-no-stdlib','-nowarn']+files+extra_kt+java_files+extra+fakeR,capture_output=True,text=True,cwd='/')
    bad=set('/'+p.lstrip('/') for p in re.findall(r'^(/?[^\s:]+?\.kt):\d+:\d+: error', r.stdout+r.stderr, re.M))
    if r.returncode and not bad: print((r.stdout+r.stderr)[-3000:]); sys.exit(1)
    return bad, r.stdout+r.stderr
J=allfiles('.java'); K=allfiles('.kt')
if os.environ.get('NOKT')=='1': K=[]
j=list(J); k=list(K)
prev=None
for rnd in range(10):
    while True:
        bad,out=kotlinc(k, j)
        if not bad: break
        k=[f for f in k if f not in bad]
        print('kt round',rnd,'removed',len(bad),'left',len(k),file=sys.stderr)
    while True:
        bad,out=javac(j,W+'/kout' if k else '')
        if not bad: break
        j=[f for f in j if f not in bad]
        print('java round',rnd,'removed',len(bad),'left',len(j),file=sys.stderr)
    state=(len(j),len(k))
    if state==prev: break
    prev=state
ok=set(j)|set(k)
excl=[os.path.relpath(f,SRC) for f in J+K if f not in ok]
open(W+'/excluded.txt','w').write('\n'.join(sorted(excl))+'\n')
open(W+'/included.txt','w').write('\n'.join(sorted(os.path.relpath(f,SRC) for f in ok))+'\n')
print('included java',len(j),'kt',len(k),'excluded',len(excl))
