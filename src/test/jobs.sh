#!/bin/bash
# Each job, through the stand-in proxy as the README starts it
set -e
cp="$PWD/stubs/target/*:$PWD/stubs/target/dependency/*"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
# A folder for the proxy: plugins/ with the jar and the config given
fresh() {
	dir=$(mktemp -d)
	mkdir -p $dir/plugins/ServerView
	cp target/ServerView.jar $dir/plugins
	[ -z "$1" ] || echo "$1" > $dir/plugins/ServerView/config.yml
}
proxy() {
	(cd $dir && java -cp "$cp" stubs.StandInProxy "$@" 2>&1)
}
has() {
	grep -qxF -- "$1" <<< "$out" || { echo "$out"; echo "FAIL: $1"; exit 1; }
}
java -cp "$cp" stubs.StandInServer 25601 5 20 & pid=$!
java -cp "$cp" stubs.StandInServer 25602 3 3 &
up=127.0.0.1:25601
none=127.0.0.1:25609

# Start: the default config, and its command
fresh
out=$(echo servers | proxy a=$none)
has "[ServerView] Successfully loaded config!"
has Servers
cmp $dir/plugins/ServerView/config.yml src/main/resources/config.yml
fresh "Commands: ["
out=$(echo servers | proxy)
has Servers

# Config: aliases, names, items, no click to join
fresh "Enable click to join: false
Ping delay: 1
Commands: [list, sv]
Items: {a: '262', b: '7'}
Translate: {a: Alpha}"
out=$( (sleep 3; echo sv; echo click 0; echo servers) | proxy a=$up b=$none)
has "[ServerView] The item for server b is not valid!"
has "0: ARROW:0 §a§lAlpha [§aOnline,  , §e5/20 Online Players]"
has "1: STAINED_CLAY:15 §7§lb [§7Offline,  ]"
has "Unknown command"
grep -q connected <<< "$out" && exit 1

# Pinging, the window and click to join
fresh "Ping delay: 1"
out=$( (sleep 3; echo servers; echo click 2) | proxy up=$up full=127.0.0.1:25602 down=$none)
has "0: STAINED_CLAY:15 §7§ldown [§7Offline,  ]"
has "1: STAINED_CLAY:14 §c§lfull [§cFull,  , §e3/3 Online Players, §fClick to join!]"
has "2: STAINED_CLAY:5 §a§lup [§aOnline,  , §e5/20 Online Players, §fClick to join!]"
has "connected to up"

# Paging: 46 servers, next page and back
fresh "Enable pinging of servers: false"
out=$(printf 'servers\nclick 50\nclick 48\n' | proxy $(for i in {10..55}; do echo s$i=$none; done))
has "50: ARROW:0 §aNext Page"
has "0: STAINED_CLAY:5 §a§ls55 [§aOnline,  , §fClick to join!]"
has "48: ARROW:0 §aPrevious Page"
[ $(grep -c "^0: .*s10 " <<< "$out") = 2 ]

# Refresh without counts: the open window shows the next pings; once closed, its task stops
fresh "Enable player counts: false
Ping delay: 1"
out=$( (sleep 3; echo servers; echo tasks; kill $pid; sleep 3; echo look; echo close; sleep 2; echo tasks) | proxy up=$up)
has "0: STAINED_CLAY:5 §a§lup [§aOnline,  , §fClick to join!]"
has "2 tasks"
has "0: STAINED_CLAY:15 §7§lup [§7Offline,  ]"
has "1 tasks"
echo "All jobs pass"
