#!/usr/bin/env bash
# alice's side of stubs/host/chat.txt, run from this folder beside the start command, e.g.
#   stubs/host/alice-chat.sh & stubs/host/run stubs/host/chat.txt; kill %1
# She signs in to the stand-in, answers in the new group and in her chat with demo, writes again
# once she is back in the group and once it is archived, and logs what she sees of her chats to
# target/alice.log whenever it changes.
base=http://127.0.0.1:8080/za/cmore/api
log=target/alice.log; : > $log
until token=$(curl -sf -d 'username=alice&password=alice&uniqueId=alice-phone' $base/token/login | python3 -c 'import sys,json;print(json.load(sys.stdin)["securityToken"])' 2>/dev/null); do sleep 1; done
echo "$(date +%T) signed in" >> $log
say() { curl -s -o /dev/null -w "$(date +%T) alice says '$2' in $1: %{http_code}\n" -H "Authorization: Token $token" -H 'Content-Type: application/json' -d "{\"userGroupId\":$1,\"text\":\"$2\"}" $base/chat >> $log; }
said=""; last=""
for i in $(seq 1 1500); do
  view=$(curl -sf -H "Authorization: Token $token" "$base/UserGroup/GetChatGroups/Minimal") || break
  now=$(echo "$view" | python3 -c '
import sys,json
for c in json.load(sys.stdin):
    print("%s %s %r archived=%s users=%s" % (c["id"], c["groupType"], c.get("title"), c.get("archived"), {u["userId"]: u.get("lastChatMessageId") for u in c["users"]}))')
  [ "$now" != "$last" ] && { echo "$(date +%T) alice sees:"; echo "$now" | sed 's/^/  /'; } >> $log
  last=$now
  group=$(echo "$view" | python3 -c 'import sys,json;print(next((c["id"] for c in json.load(sys.stdin) if c.get("title")=="Fence crew"),""))')
  if [ -n "$group" ] && [ -z "$said" ]; then say $group "On my way to the north gate"; say 108 "Are you coming to the fence?"; said=1; fi
  line=$(echo "$now" | grep "'Fence team' archived=False")
  [ -n "$line" ] && seen=1
  [ -n "$seen" ] && [ -z "$line" ] && out=1
  if [ -n "$out" ] && [ -n "$line" ] && [ -z "$back" ]; then say $(echo "$now" | grep "'Fence team'" | cut -d' ' -f1) "Back in the team"; back=1; fi
  if echo "$now" | grep -q "'Fence team' archived=True" && [ -z "$bye" ]; then say 108 "Saw the archive"; bye=1; fi
  sleep 2
done
