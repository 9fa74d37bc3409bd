#!/usr/bin/env python3
"""Add value resources / placeholder drawables for R refs in the given (included) files, if missing.
Usage: genres.py file-list.txt   (paths relative to src/main/java). Layouts, menus, xml, anims are reported, not written."""
import os, re, sys, zlib, struct, hashlib, colorsys
ROOT=os.environ.get('ROOT','/work/main'); RES=ROOT+'/src/main/res'; SRC=ROOT+'/src/main/java'
files=[l.strip() for l in open(sys.argv[1]) if l.strip()]
refs={}
for f in files:
    s=open(os.path.join(SRC,f),encoding='utf-8').read()
    if 'com.my.mail.R' not in s: continue
    for t,n in re.findall(r'\bR\.([a-z]+)\.([A-Za-z0-9_]+)', s):
        refs.setdefault(t,set()).add(n)
def existing(t):
    names=set()
    vd=RES+'/values'
    if os.path.isdir(vd):
        for fn in os.listdir(vd):
            s=open(os.path.join(vd,fn)).read()
            if t=='id': names|=set(re.findall(r'<item[^>]*type="id"[^>]*name="([^"]+)"',s))|set(re.findall(r'<item[^>]*name="([^"]+)"[^>]*type="id"',s))
            names|=set(re.findall(r'<%s\s+name="([^"]+)"'%t,s))
            if t=='style': names|=set(n.replace('.','_') for n in re.findall(r'<style\s+name="([^"]+)"',s))
    for d in os.listdir(RES) if os.path.isdir(RES) else []:
        if d.split('-')[0]==t and not d.startswith('values'):
            names|=set(os.path.splitext(os.path.splitext(x)[0])[0] for x in os.listdir(RES+'/'+d))
    if t=='id':
        for d in os.listdir(RES):
            if d.startswith('layout') or d.startswith('menu'):
                for x in os.listdir(RES+'/'+d):
                    names|=set(re.findall(r'@\+id/([A-Za-z0-9_]+)',open(RES+'/'+d+'/'+x).read()))
    return names
def words(n):
    w=n.replace('_',' ').strip()
    return w[:1].upper()+w[1:]
def color_for(n):
    h=int(hashlib.md5(n.encode()).hexdigest()[:4],16)/65535.0
    r,g,b=colorsys.hls_to_rgb(h,0.45,0.6)
    return '#%02X%02X%02X'%(int(r*255),int(g*255),int(b*255))
def png(path,n):
    c=color_for(n); rgb=bytes(int(c[i:i+2],16) for i in (1,3,5))
    W=H=24
    raw=b''.join(b'\x00'+rgb*W for _ in range(H))
    def chunk(t,d): return struct.pack('>I',len(d))+t+d+struct.pack('>I',zlib.crc32(t+d)&0xffffffff)
    data=b'\x89PNG\r\n\x1a\n'+chunk(b'IHDR',struct.pack('>IIBBBBB',W,H,8,2,0,0,0))+chunk(b'IDAT',zlib.compress(raw,9))+chunk(b'IEND',b'')
    open(path,'wb').write(data)
def add_values(fname,entries):
    p=RES+'/values/'+fname
    os.makedirs(RES+'/values',exist_ok=True)
    s=open(p).read() if os.path.exists(p) else '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n</resources>\n'
    s=s.replace('</resources>',''.join(entries)+'</resources>')
    open(p,'w').write(s)
todo=[]
for t,ns in sorted(refs.items()):
    have=existing(t)
    miss=sorted(ns-have)
    if not miss: continue
    if t=='string': add_values('strings.xml',['    <string name="%s">%s</string>\n'%(n,words(n).replace("'","\\'")) for n in miss])
    elif t=='color': add_values('colors.xml',['    <color name="%s">%s</color>\n'%(n,color_for(n)) for n in miss])
    elif t=='dimen': add_values('dimens.xml',['    <dimen name="%s">%s</dimen>\n'%(n,'14sp' if ('text' in n or 'font' in n) else '1dp' if 'divider' in n else '40dp' if 'avatar' in n else '16dp') for n in miss])
    elif t=='id': add_values('ids.xml',['    <item name="%s" type="id" />\n'%n for n in miss])
    elif t=='integer': add_values('integers.xml',['    <integer name="%s">1</integer>\n'%n for n in miss])
    elif t=='bool': add_values('bools.xml',['    <bool name="%s">false</bool>\n'%n for n in miss])
    elif t=='drawable':
        os.makedirs(RES+'/drawable',exist_ok=True)
        for n in miss: png(RES+'/drawable/%s.png'%n,n)
    else: todo+=['%s.%s'%(t,n) for n in miss]
print('\n'.join('TODO R.'+x for x in todo))
