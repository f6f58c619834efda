#!/usr/bin/env bash
# Runs the given command (a mvn command line) with a Redis server on loopback. A Redis that already
# answers on 127.0.0.1:${REDIS_PORT:-6379} is used as it is; otherwise redis-server is started on a
# free port and stopped afterwards. The address reaches the command as -Dredis-server=... -Dredis-port=...
set -u
host=127.0.0.1
port=${REDIS_PORT:-6379}
if ! redis-cli -h "$host" -p "$port" ping 2>/dev/null | grep -q PONG; then
    port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
    dir=$(mktemp -d)
    redis-server --bind "$host" --port "$port" --save '' --appendonly no --dir "$dir" \
        --daemonize yes --pidfile "$dir/redis.pid" --logfile "$dir/redis.log" || exit 1
    trap 'redis-cli -h "$host" -p "$port" shutdown nosave >/dev/null 2>&1; rm -rf "$dir"' EXIT
    for _ in $(seq 50); do
        redis-cli -h "$host" -p "$port" ping 2>/dev/null | grep -q PONG && break
        sleep 0.1
    done
fi
"$@" -Dredis-server="$host" -Dredis-port="$port"
