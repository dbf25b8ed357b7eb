#!/usr/bin/env python3
"""Rebuilds build-excludes.txt, the source files kept out of the build (paths under src/main/java).
Test files (under src/test/java) are listed the same way while the classes they test do not build.
The part above the line DOES_NOT_COMPILE_YET is kept as it is (files left out for good, with their reasons);
below it, the script compiles, lists every source file that reports an error, and compiles again until the
build passes, so files that compile now come off the list by themselves.
Run from the project root:  python3 tools/excludes.py [BUILD_DIR]
Ant reads the list with property expansion, so each '$' of a file name is written '$$'."""
import re, shutil, subprocess, sys, os
build = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else 'target-excludes')
listing = os.path.abspath('build-excludes.txt')
MARK = '# DOES_NOT_COMPILE_YET: made by tools/excludes.py, not by hand\n'
text = open(listing).read() if os.path.exists(listing) else ''
kept = text.split(MARK)[0] if MARK in text else text
excluded = set()
err = re.compile(r'^\[ERROR\] (?:file://)?' + re.escape(build) + r'/src-(?:main|test)/([^:\s]+\.(?:kt|java))[:\[]')
for round in range(60):
    with open(listing, 'w') as f:
        f.write(kept + MARK + ''.join(p.replace('$', '$$') + '\n' for p in sorted(excluded)))
    for stale in ('classes', 'test-classes'):  # classes of files excluded since the last round must not linger
        shutil.rmtree(os.path.join(build, stale), ignore_errors=True)
    log = subprocess.run(['mvn', '-B', '-o', '-q', 'test-compile', '-Dbuild.dir=' + build],
                         capture_output=True, text=True, env=dict(os.environ, MAVEN_OPTS='-Xmx6g')).stdout
    open(os.path.join(build, f'excludes-round{round}.log'), 'w').write(log)  # kept for reading the errors afterwards
    found = {m.group(1) for line in log.splitlines() for m in [err.match(line)] if m}
    print(f'round {round}: {len(found - excluded)} more files with errors, {len(excluded)} excluded', flush=True)
    if not found:
        if 'BUILD FAILURE' in log or '[ERROR]' in log:
            sys.exit('the build failed without naming a source file:\n' + log[-3000:])
        break
    if found <= excluded:
        sys.exit('errors in files already excluded:\n' + '\n'.join(sorted(found)[:20]))
    excluded |= found
