#!/usr/bin/env bash
# Opens an Eclipse IDE workbench with the plug-in installed, its AI setting pointed at the AI
# stand-in (stubs/ai_stub.py) on localhost. Builds first when target/work is missing (mvn verify),
# and runs under Xvfb when no display is set. Usage: bash start.sh [workspace folder]
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-2* | tail -n 1)}
export PATH=$JAVA_HOME/bin:$PATH
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :44 -screen 0 1600x1000x24 & pids+=($!)
  export DISPLAY=:44
fi
[ -f target/work/configuration/config.ini ] || mvn -B verify
port=${RENBETEC_STUB_PORT:-8765}
python3 stubs/ai_stub.py "$port" & pids+=($!)
export RENBETEC_AI_URL=http://localhost:$port/v1/chat/completions
rm -rf target/run-configuration && cp -r target/work/configuration target/run-configuration
java -jar "${MAVEN_REPO:-$HOME/.m2/repository}/org/eclipse/platform/org.eclipse.equinox.launcher/1.8.0/org.eclipse.equinox.launcher-1.8.0.jar" \
  -configuration target/run-configuration -clean -application org.eclipse.ui.ide.workbench \
  -data "${1:-target/workspace}" -consoleLog
