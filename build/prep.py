#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the library AARs, makes the
resource apk and the R classes with Debian's aapt, and writes Robolectric's
test_config.properties. Paths are relative to the project folder."""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

T = os.path.abspath('target')
FW = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = 'http://schemas.android.com/apk/res/android'
for p, u in (('android', ANDROID), ('tools', 'http://schemas.android.com/tools'),
             ('app', 'http://schemas.android.com/apk/res-auto'),
             ('xliff', 'urn:oasis:names:tc:xliff:document:1.2'),
             ('aapt', 'http://schemas.android.com/aapt')):
    ET.register_namespace(p, u)


def unpack(aar_dir, classes_dir):
    """Each AAR's classes.jar and libs/*.jar go into the classes folder; returns the AAR folders."""
    out = []
    for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
        if not name.endswith('.aar'):
            continue
        dest = os.path.join(T, 'aar', name[:-4])
        stamp = os.path.join(classes_dir, '.aar-' + name)
        if not os.path.isdir(dest):
            zipfile.ZipFile(os.path.join(aar_dir, name)).extractall(dest)
        if not os.path.exists(stamp):
            jars = [os.path.join(dest, 'classes.jar')]
            libs = os.path.join(dest, 'libs')
            jars += [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
            for jar in jars:
                if os.path.exists(jar):
                    zipfile.ZipFile(jar).extractall(classes_dir)
            os.makedirs(classes_dir, exist_ok=True)
            open(stamp, 'w').close()
        out.append(dest)
    return out


def framework_attrs():
    cache = os.path.join(T, 'fw-attrs.txt')
    if not os.path.exists(cache):
        dump = subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True).stdout
        names = sorted(set(re.findall(r'android:attr/([A-Za-z0-9_]+):', dump)))
        open(cache, 'w').write('\n'.join(names))
    return set(open(cache).read().split())


def api_of(folder):
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


def clean_values(root, fw):
    """Makes a library values file acceptable to aapt (framework-res of API 29)."""
    for parent in list(root.iter()):
        seen = set()
        for el in list(parent):
            name = el.get('name', '')
            if el.tag in ('overlayable', 'macro', 'staging-public-group', 'staging-public-group-final'):
                parent.remove(el); continue
            if name.startswith('android:') and name[8:] not in fw and el.tag in ('attr', 'item'):
                parent.remove(el); continue
            if parent.tag == 'declare-styleable':
                if name in seen:
                    parent.remove(el); continue
                seen.add(name)
            if el.tag == 'id':
                el.tag = 'item'; el.set('type', 'id')
            if el.tag == 'dimen' and (el.text or '').strip().endswith('%'):
                el.tag = 'item'; el.set('type', 'dimen')


def clean_xml(root, fw):
    for el in root.iter():
        for k in list(el.attrib):
            if k.startswith('{%s}' % ANDROID) and k.split('}')[1] not in fw:
                del el.attrib[k]


def library_res(aars, fw):
    dirs, packages = [], []
    for aar in aars:
        res = os.path.join(aar, 'res')
        man = os.path.join(aar, 'AndroidManifest.xml')
        if os.path.exists(man) and os.path.exists(os.path.join(aar, 'R.txt')):
            pkg = ET.parse(man).getroot().get('package')
            if pkg and os.path.getsize(os.path.join(aar, 'R.txt')) > 0:
                packages.append((pkg, os.path.join(aar, 'R.txt')))
        if not os.path.isdir(res):
            continue
        dest = os.path.join(T, 'libres', os.path.basename(aar))
        if not os.path.isdir(dest):
            for folder in os.listdir(res):
                if api_of(folder) >= 30:
                    continue
                os.makedirs(os.path.join(dest, folder))
                for f in os.listdir(os.path.join(res, folder)):
                    src, dst = os.path.join(res, folder, f), os.path.join(dest, folder, f)
                    if not f.endswith('.xml'):
                        shutil.copy(src, dst); continue
                    tree = ET.parse(src)
                    (clean_values if folder.startswith('values') else clean_xml)(tree.getroot(), fw)
                    tree.write(dst, encoding='utf-8', xml_declaration=True)
        dirs.append(dest)
    return dirs, packages


def read_symbols(path):
    syms = {}
    for line in open(path):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms


def write_r(pkg, names, merged, gen):
    """R of one package: its own symbols with the final values of the app's merged R.txt."""
    body = {}
    for (typ, name), (jt, _) in names.items():
        if (typ, name) in merged:
            jt, val = merged[(typ, name)]
        elif jt == 'int[]':
            val = '{ }'
        else:
            m = re.match(r'(\w+)_android_(\w+)$', name)
            alias = merged.get((typ, m.group(1) + '_' + m.group(2))) if m and typ == 'styleable' else None
            val = alias[1] if alias else '0'
        body.setdefault(typ, []).append('    public static %s %s = %s;' % (jt, name, val))
    folder = os.path.join(gen, *pkg.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % pkg)
        for typ in sorted(body):
            f.write('  public static final class %s {\n%s\n  }\n' % (typ, '\n'.join(body[typ])))
        f.write('}\n')


def main():
    fw = framework_attrs()
    aars = unpack(os.path.join(T, 'aars'), os.path.join(T, 'classes'))
    unpack(os.path.join(T, 'test-aars'), os.path.join(T, 'test-classes'))
    dirs, packages = library_res(aars, fw)
    sym = os.path.join(T, 'r-symbols')
    os.makedirs(sym, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-I', FW, '-F', os.path.join(T, 'resources.ap_'), '-J', sym, '--output-text-symbols', sym,
           '-S', 'src/main/res']
    for d in dirs:
        cmd += ['-S', d]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit('aapt failed:\n' + r.stderr)
    merged = read_symbols(os.path.join(sym, 'R.txt'))
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    write_r('com.tortevik.wheellog', merged, merged, gen)
    own = {}
    for pkg, rtxt in packages:
        own.setdefault(pkg, {}).update(read_symbols(rtxt))
    for pkg, names in own.items():
        write_r(pkg, names, merged, gen)
    cfg = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.abspath('src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
        f.write('android_custom_package=com.tortevik.wheellog\n')


if __name__ == '__main__':
    main()
