#!/usr/bin/env bash
# Starts Elasticsearch 5.6.16 (the distribution from Maven Central) on 127.0.0.1 with the plug-in zip
# that `mvn -B package` built installed, in the background; its HTTP port is 9200, transport 9300.
# Usage: scripts/start-elasticsearch.sh   (stop: kill "$(cat target/elasticsearch-5.6.16/elasticsearch.pid)")
set -euo pipefail
cd "$(dirname "$0")/.."
version=5.6.16
home=target/elasticsearch-$version
plugin_zip=$(ls target/*-plugin.zip)
if [ ! -d "$home" ]; then
  mvn -B -q dependency:copy -Dartifact=org.elasticsearch.distribution.zip:elasticsearch:$version:zip \
      -DoutputDirectory=target
  unzip -q target/elasticsearch-$version.zip -d target
  # JDK 17 refuses the CMS options of the distribution's jvm.options.
  sed -i '/ConcMarkSweep\|CMS/d' "$home/config/jvm.options"
  "$home/bin/elasticsearch-plugin" install --batch --silent "file://$PWD/$plugin_zip"
fi
run=()
if [ "$(id -u)" = 0 ]; then
  # Elasticsearch refuses to run as root.
  id elasticsearch >/dev/null 2>&1 || useradd -r -M -s /usr/sbin/nologin elasticsearch
  chown -R elasticsearch "$home"
  run=(runuser -u elasticsearch --)
fi
"${run[@]}" "$home/bin/elasticsearch" -d -p "$PWD/$home/elasticsearch.pid" \
    -Ecluster.name=bds -Enetwork.host=127.0.0.1 -Ehttp.port=9200 -Etransport.tcp.port=9300
for _ in $(seq 60); do
  curl -sf http://127.0.0.1:9200/_cat/plugins && exit 0
  sleep 2
  if [ -f "$home/elasticsearch.pid" ] && ! kill -0 "$(cat "$home/elasticsearch.pid")" 2>/dev/null; then break; fi
done
echo "Elasticsearch did not answer on 127.0.0.1:9200; see $home/logs" >&2
exit 1
