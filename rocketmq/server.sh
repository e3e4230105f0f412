#!/usr/bin/env bash
# Starts ("start") or stops ("stop") the RocketMQ 5 name server and gRPC proxy (local mode, with its
# broker) on loopback; the tests and the example reach the proxy at 127.0.0.1:8081.
set -e
cd "$(dirname "$0")"
H="$PWD/target/home"
case "$1" in
start)
	mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
	rm -rf "$H"
	mkdir -p "$H/conf" "$H/store/config"
	touch "$H/conf/plain_acl.yml"
	cp topics.json "$H/store/config/"
	cp broker.conf "$H/"
	run="java -cp $(cat target/cp.txt) -Duser.home=$H -Drocketmq.home.dir=$H"
	$run -Xmx64m org.apache.rocketmq.namesrv.NamesrvStartup > target/namesrv.log 2>&1 &
	echo $! > target/namesrv.pid
	$run -Xmx128m org.apache.rocketmq.proxy.ProxyStartup -pm local -pc "$PWD/proxy.json" -bc "$H/broker.conf" -n 127.0.0.1:9876 > target/proxy.log 2>&1 &
	echo $! > target/proxy.pid
	for i in $(seq 90); do
		grep -qs "startup successfully" target/proxy.log && grep -qs "Registering current broker" "$H/logs/rocketmqlogs/broker.log" && exit 0
		kill -0 "$(cat target/proxy.pid)" || break
		sleep 1
	done
	echo "RocketMQ did not start; see rocketmq/target/*.log" >&2
	exit 1
	;;
stop)
	for pid in target/*.pid; do
		kill -9 "$(cat "$pid")" 2>/dev/null || true
		rm -f "$pid"
	done
	;;
esac
