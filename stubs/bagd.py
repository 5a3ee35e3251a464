#!/usr/bin/env python3
"""Stand-in for the core service (bagd). It is NOT the real daemon.

The desktop client drives a tunnel through a local core service over HTTP. That service is not part of
this project: this file only answers the calls the client's BagApi makes, from in-memory state that
the calls change, so the client's code can run and be tested. It commands no network, sends no mail
and sells nothing.

Run:  python3 stubs/bagd.py [--port 8777]

- Listens on 127.0.0.1 only. On start writes a fresh token to $XDG_CONFIG_HOME/bag/ui-token (or
  ~/.config/bag/ui-token) and prints `bagd stand-in listening on 127.0.0.1:<port>`. Every /api and
  /stub path answers 401 to a missing or wrong X-Bag-Token.
- Its "mail": a login code is printed on standard output as `mail code for <email>: <code>`.
- Each account gets an id when it is registered (eight random digits, not the key), kept while it exists.
- The account is unpaid: its status carries a subscription with the account's id, no expiry, and no traffic
  until the free plan is on (then the free plan's). /api/connect and /api/switch answer 403 no_subscription
  until the free plan is activated (POST /api/free/activate), 403 auth_required while signed out. A trial or
  payment is never granted; GET /cabinet/<to> (no token; what /api/cabinet-link points at) only says so.
- With post-quantum protection on (settings tunnel.pq), a server of the WireGuard family (awg, imported
  wireguard) can't do it: connecting or switching to it answers 409 pq_unavailable.
- Errors come as {"error": <human text>, "reason": <machine reason>}.

Test-only control path (token required):
  POST /stub/state {...} merges a JSON object into the in-memory state and answers the status.
  Keys "free" (the signed-in account's free plan; "trialAvailable"/"trialDays" there make it offer
  a trial, which /api/free/trial still refuses), "settings", "split", "games" merge into those
  sections, objects field by field; "account" {"key", "email"} registers that account and signs in;
  every other key is set on the status (an object merges into one already there), e.g.
  {"subscription": {...} (a paid plan), "update": {...}, "crashed": true, "state": "offline", "reason": "no_network"}.
  loggedIn/email/emailKnown follow the account.
Stand-in extras: POST /api/login-device/start may carry {device_name, device_type, country} to stand
for another device's code (else the code is this device's); POST /api/login-device/approve may carry
{key} to approve as that account instead of the signed-in one. A bug report is stored unless the status
"network" is empty (set through /stub/state): then it is refused (sent false) and its text comes back.
"""
import argparse
import hashlib
import ipaddress
import json
import os
import platform
import re
import secrets
import struct
import sys
import threading
import time
import zlib
from collections import deque
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

GIB = 1 << 30
FREE_LIMIT = 5 * GIB
DEVICE_LIMIT = 5
WORDS = ("amber anchor apple arrow autumn badge bamboo basket beacon berry blossom breeze bridge candle "
         "canyon carpet castle cedar cherry cloud comet copper coral cotton crystal daisy desert dolphin "
         "eagle ember falcon feather forest galaxy garden ginger glacier harbor hazel honey island jasmine "
         "jungle lantern lemon maple meadow melon mirror nectar ocean olive orbit panda pepper pilot planet "
         "quartz raven river rocket saddle salmon silver spider summer sunset tiger timber tulip valley "
         "velvet violet walnut willow winter zebra").split()


def flag(code):
    """Flag emoji of a two-letter country code: the client reads a server's country from it."""
    return "".join(chr(0x1F1E6 + ord(c) - ord("A")) for c in code)


def code_of(name):
    """The two-letter code of a leading flag emoji, or ""."""
    if len(name) >= 2 and all(0x1F1E6 <= ord(c) <= 0x1F1FF for c in name[:2]):
        return "".join(chr(ord(c) - 0x1F1E6 + ord("A")) for c in name[:2])
    return ""


def now_iso(delta=0.0):
    t = datetime.now(timezone.utc) + timedelta(seconds=delta)
    return t.isoformat(timespec="seconds").replace("+00:00", "Z")


def crc(text):
    return zlib.crc32(text.encode())


def profile(name, protocol, transport, address, port, **extra):
    p = dict(name=name, protocol=protocol, transport=transport, address=address, port=port,
             masked=False, own=False, private=False)
    p.update(extra)
    return p


PROFILES = [
    profile(flag("SE") + " Stockholm 1", "vless", "tcp", "se1.nodes.example", 443),
    profile(flag("SE") + " Stockholm 2", "hysteria", "", "se2.nodes.example", 443),
    profile(flag("DE") + " Frankfurt", "vless", "grpc", "de1.nodes.example", 443),
    profile(flag("NL") + " Amsterdam", "awg", "", "nl1.nodes.example", 51820),
    profile(flag("FI") + " Helsinki", "vless", "xhttp", "fi1.nodes.example", 443),
    profile(flag("DE") + " Frankfurt relay", "vless", "tcp", "de2.nodes.example", 443),
    # No flag: the client reads this server's country from its name.
    profile("Italy", "vless", "tcp", "it1.nodes.example", 443),
]
PROFILES[0]["masked"] = PROFILES[4]["masked"] = True
PROFILES[5]["private"] = True
OWN = [dict(nodeId=101, name="Мой сервер", country="NL", host="own1.nodes.example", protocols=["vless", "socks"],
            state="online", pinned=False,
            socks=dict(host="own1.nodes.example", port=1080, user="bag", password=secrets.token_hex(6)))]
GAMES = [
    dict(id="cs2", name="Counter-Strike 2", countries=["DE", "SE", "FI"], direct=False, p2p=False, other=False, note=""),
    dict(id="dota2", name="Dota 2", countries=["SE", "DE"], direct=False, p2p=False, other=False, note=""),
    dict(id="valorant", name="VALORANT", countries=["DE", "NL"], direct=False, p2p=False, other=False, note=""),
    dict(id="genshin", name="Genshin Impact", countries=["DE"], direct=False, p2p=False, other=False, note=""),
    dict(id="minecraft", name="Minecraft", countries=[], direct=True, p2p=True, other=True,
         note="Свои серверы: идёт напрямую"),
]
APPS = [("telegram", "Telegram", "messenger"), ("firefox", "Firefox", "browser"), ("chromium", "Chromium", "browser"),
        ("vlc", "VLC", "media"), ("steam", "Steam", "game"), ("code", "Visual Studio Code", "dev"),
        ("mt5", "MetaTrader 5", "trading"), ("discord", "Discord", "messenger"), ("thunderbird", "Thunderbird", "other"),
        ("spotify", "Spotify", "media"), ("qbittorrent", "qBittorrent", "other")]
SITES = [("web.telegram.org", 443), ("www.youtube.com", 443), ("github.com", 443), ("en.wikipedia.org", 443),
         ("mail.example.ru", 993), ("news.example.ru", 443)]
POLICY = dict(version=3, note="Встроенная политика маршрутов", at="2025-01-15T00:00:00Z",
              domains=["gosuslugi.ru", "sberbank.ru", "nalog.gov.ru"], cidrs=["10.0.0.0/8", "192.168.0.0/16"],
              apps=["mt5"], userSet=[], antiDpi="auto", disabled=["mux", "noise"], dnsCacheTtlSec=300,
              notes=["Российские госсайты и банки идут напрямую"], wsAlpn="http/1.1")


def default_settings():
    return dict(autoConnect=False, killSwitch=True, lanAllowed=False, hideNotification=False,
                lanProxy={"enabled": False, "port": 10809, "user": "", "pass": ""},
                tunnel=dict(dns="cloudflare", dnsCustom="", dnsBlock=0, awgPort=0, method="", pq=False,
                            multihop="never", multihopEntry="", ipMode="auto", mux=False, dpi="off",
                            fragPackets="tlshello", fragLength="100-200", fragInterval="10-20", noise=False,
                            gameMode=False))


def default_split():
    return dict(enabled=False, domains=[], cidrs=[], russiaDirect=False)


def png(seed):
    """A 16x16 PNG of one colour derived from seed: an icon placeholder."""
    h = hashlib.sha256(seed.encode()).digest()
    row = b"\x00" + bytes(h[:3]) * 16
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * 16)) + chunk(b"IEND", b""))


def qr(text, size=25):
    """A deterministic QR-looking matrix (not a real QR code): finder squares plus hash bits."""
    bits = "".join(format(b, "08b") for i in range(4) for b in hashlib.sha256(f"{i}{text}".encode()).digest())
    rows = []
    for y in range(size):
        row = ""
        for x in range(size):
            finder = [(fx, fy) for fx, fy in ((0, 0), (size - 7, 0), (0, size - 7)) if fx <= x < fx + 7 and fy <= y < fy + 7]
            if finder:
                dx, dy = x - finder[0][0], y - finder[0][1]
                ring = max(abs(dx - 3), abs(dy - 3))
                row += "1" if ring != 2 else "0"
            else:
                row += bits[(y * size + x) % len(bits)]
        rows.append(row)
    return dict(size=size, rows=rows)


class Err(Exception):
    def __init__(self, status, error, reason, **extra):
        super().__init__(error)
        self.status, self.body = status, dict(error=error, reason=reason, **extra)


class Raw:
    def __init__(self, data, ctype):
        self.data, self.ctype = data, ctype


ROUTES = {}
# A site name as the split list keeps it: dot-separated labels of letters, digits and inner hyphens.
SITE = re.compile(r"(?!-)[\w-]{1,63}(?<!-)(\.(?!-)[\w-]{1,63}(?<!-))+")
NO_BUMP = {"/api/login-device/info", "/api/login-device/poll", "/api/doctor/fix"}


def route(method, path):
    def add(fn):
        ROUTES[(method, path)] = fn
        return fn
    return add


def text(b, key, default=""):
    v = b.get(key)
    return default if v is None else str(v)


def flag_of(b, key, default=False):
    v = b.get(key)
    return default if v is None else bool(v)


def id_list(b, key):
    v = b.get(key)
    return [str(x) for x in v] if isinstance(v, list) else []


class Core:
    def __init__(self, port):
        self.port = port
        self.lock = threading.Lock()
        self.epoch = 1
        self.logs = deque(maxlen=2000)
        self.hwid = "desk-" + secrets.token_hex(6)
        self.host = platform.node() or "computer"
        # The system's type as the client names it: linux, windows, macos.
        self.type = {"darwin": "macos"}.get(platform.system().lower(), platform.system().lower())
        self.s = dict(
            connected=False, whitelist=False, pqFails=0, pqTries=0, whitelistMode=False, special=None,
            killSwitch=False, lockdown=False, postQuantum=False, profile="", aiExit="", autoFrom="", pick="",
            protocol="", transport="", since="", device=self.host, error="", version="1.0.0", telemetry=False,
            network="ethernet", conflict="", state="offline", reason="", detail="", resuming=False,
            subscription=None, payLinks={}, pingMs=0, game=None, stateCa=[], hwid=self.hwid, crashed=False,
            up=0, down=0,
            update=dict(platform="linux", current="1.0.0", latest="9.9.9", min="1.0.0",
                        url="https://site.example/download", note="Исправления и улучшения",
                        required=False, available=True, inApp=True, download=None))
        self.accounts = {}          # key -> {id, email, free, devices}
        self.account = None         # key of the signed-in account
        self.codes = {}             # email -> (code, expires)
        self.code_sent = 0.0
        self.device_codes = {}      # code -> {expires, hwid, device_name, device_type, country, approved}
        self.settings = default_settings()
        self.split = default_split()
        self.policy = json.loads(json.dumps(POLICY))
        self.apps_direct = {"mt5"}
        self.games = dict(enabled=False, auto=True, selected=[], installed=["cs2", "minecraft"])
        self.overrides = {}
        self.imported = []
        self.probes = 0
        self.probed = False
        self.reads = 0
        self.visits = {}
        self.support = []
        self.support_due = []       # (time, reply text)
        self.support_sends = deque()
        self.support_clients = set()
        self.bugs = []
        self.notices = [
            dict(id="n1", at=now_iso(-3 * 86400), title="Добро пожаловать", text="Выберите страну и нажмите кнопку.",
                 url="", level="info", seen=False, dismissed=False),
            dict(id="n2", at=now_iso(-86400), title="Плановые работы", text="Ночью серверы в Финляндии перезапустятся.",
                 url="", level="warn", seen=False, dismissed=False),
            dict(id="n3", at=now_iso(-3600), title="Вышло обновление", text="Версия 9.9.9 исправляет уязвимость.",
                 url="https://service.example/download", level="security", seen=False, dismissed=False)]
        self.log("stand-in started")

    # --- helpers -----------------------------------------------------------------------------------
    def log(self, line):
        self.logs.append(time.strftime("%Y-%m-%d %H:%M:%S ") + line)

    def acct(self):
        return self.accounts.get(self.account) if self.account else None

    def need_login(self):
        a = self.acct()
        if a is None:
            raise Err(403, "Нужен вход в аккаунт", "auth_required")
        return a

    def register(self, key, email=""):
        if key not in self.accounts:
            taken = {a["id"] for a in self.accounts.values()}
            new_id = str(10_000_000 + secrets.randbelow(90_000_000))
            while new_id in taken:
                new_id = str(10_000_000 + secrets.randbelow(90_000_000))
            self.accounts[key] = dict(id=new_id, email=email, devices=[], free=dict(
                active=False, usedBytes=0, resetsAt=""))
        return self.accounts[key]

    def sign_in(self, key):
        self.account = key
        a = self.accounts[key]
        if not any(d["hwid"] == self.hwid for d in a["devices"]):
            a["devices"].append(dict(hwid=self.hwid, name=self.host, type=self.type, last_seen=now_iso()))
        self.log("signed in" + (" as " + a["email"] if a["email"] else " with a key"))

    def sign_out(self):
        if self.s["connected"]:
            self.drop("stopped")
        self.account = None

    def all_profiles(self):
        """The public servers and the imported configs; the account's own servers are in /api/own only."""
        out = [dict(p) for p in PROFILES + self.imported]
        if self.probed:
            for p in out:
                p["ttfbMs"] = self.rtt(p["name"]) * 2
        return out

    def rtt(self, name):
        return 25 + crc(name) % 140 + (self.probes * 7) % 5

    def resolve(self, name, auto):
        public = [p for p in PROFILES if not p["private"]]
        if auto or not name:
            return min(public, key=lambda p: self.rtt(p["name"]))
        if name.startswith("country:"):
            code = name[len("country:"):].upper()
            found = [p for p in public if code_of(p["name"]) == code]
            if found:
                return min(found, key=lambda p: self.rtt(p["name"]))
        elif name.startswith("own:"):
            for o in OWN:
                if str(o["nodeId"]) == name[len("own:"):]:
                    return profile(o["name"], "vless", "tcp", o["host"], 443)
        else:
            for p in self.all_profiles():
                if p["name"] == name:
                    return p
        raise Err(404, "Нет такого сервера: " + name, "unknown_server")

    def gate(self):
        a = self.need_login()
        if self.s["subscription"]:
            return
        if not a["free"]["active"]:
            raise Err(403, "Нет подписки", "no_subscription")
        if a["free"]["usedBytes"] >= FREE_LIMIT:
            raise Err(403, "Бесплатный трафик на эту неделю закончился", "no_subscription")

    def take(self, p, pick):
        if self.settings["tunnel"]["pq"] and p["protocol"] in ("awg", "wireguard"):
            raise Err(409, "Квантовая защита на сервере " + p["name"] + " недоступна", "pq_unavailable")
        self.s.update(profile=p["name"], protocol=p["protocol"], transport=p["transport"], pick=pick,
                      pingMs=self.rtt(p["name"]))

    def drop(self, reason):
        self.s.update(connected=False, state="offline", reason=reason, profile="", protocol="", transport="",
                      since="", up=0, down=0, pingMs=0, postQuantum=False, killSwitch=False)
        self.epoch += 1
        self.log("tunnel down: " + reason)

    def traffic(self):
        """Each status read while connected moves some bytes and records a visit."""
        self.reads += 1
        up, down = 40_000 + (self.reads % 7) * 9_000, 160_000 + (self.reads % 5) * 30_000
        self.s["up"] += up
        self.s["down"] += down
        a = self.acct()
        if a and not self.s["subscription"]:
            a["free"]["usedBytes"] += up + down
            if a["free"]["usedBytes"] >= FREE_LIMIT:
                self.drop("no_subscription")
                return
        host, port = SITES[self.reads % len(SITES)]
        v = self.visits.get(host)
        if v is None:
            addr = (self.overrides.get(host) or [f"203.0.113.{10 + len(self.visits)}"])[0]
            v = self.visits[host] = dict(host=host, addr=addr, port=port, network="tcp", route=self.route_of(host),
                                         first=now_iso(), last="", count=0, up=0, down=0)
        v.update(last=now_iso(), count=v["count"] + 1, up=v["up"] + up // 2, down=v["down"] + down // 2)

    def route_of(self, host):
        sp = self.split
        if sp["enabled"] and (any(host == d or host.endswith("." + d) for d in sp["domains"])
                              or (sp["russiaDirect"] and host.endswith(".ru"))):
            return "direct"
        return "tunnel"

    def running_game(self):
        if not (self.games["enabled"] and self.s["connected"]):
            return None
        ids = [g for g in self.games["selected"] if g in self.games["installed"]] or self.games["installed"]
        return ids[0] if ids else None

    def status_view(self):
        v = dict(self.s)
        a = self.acct()
        t = self.settings["tunnel"]
        v.update(loggedIn=a is not None, email=a["email"] if a else "", emailKnown=a is not None,
                 subscription=(self.s["subscription"] or self.unpaid(a)) if a else None,
                 killSwitchWanted=self.settings["killSwitch"],
                 pqMode=t["pq"])
        if self.s["connected"]:
            v.update(postQuantum=t["pq"], killSwitch=self.settings["killSwitch"])
        # Game mode on: the game found running, if any; ping samples only while connected.
        game = self.running_game()
        if self.games["enabled"]:
            v["game"] = dict(running=[game] if game else [], local=False, heavy=False)
            if self.s["connected"]:
                v["game"].update(rttMs=self.rtt(self.s["profile"]) // 2 + 8, jitterMs=2, lost=0, samples=self.reads)
        lan = self.settings["lanProxy"]
        v["lanAddr"] = f"{self.host}.local:{lan['port']}" if lan["enabled"] and self.settings["lanAllowed"] else ""
        return v

    def unpaid(self, a):
        """The subscription of an account with no paid plan: its id, no expiry; the free plan's traffic while it is on."""
        f = a["free"]
        return dict(title="Бесплатный тариф" if f["active"] else "Без подписки", id=a["id"], expire="",
                    used=f["usedBytes"] if f["active"] else 0, total=FREE_LIMIT if f["active"] else 0)

    def free_view(self):
        a = self.acct()
        f = a["free"] if a else dict(active=False, usedBytes=0, resetsAt="")
        return dict(available=a is not None, active=f["active"], limitBytes=FREE_LIMIT if a else 0,
                    usedBytes=f["usedBytes"], resetsAt=f["resetsAt"], reason="" if a else "auth_required",
                    trialAvailable=f.get("trialAvailable", False), trialDays=f.get("trialDays", 0))

    def tick(self):
        """Agent replies fall due about a second after the user's message."""
        t = time.time()
        while self.support_due and self.support_due[0][0] <= t:
            _, reply = self.support_due.pop(0)
            self.support.append(dict(id=f"m{len(self.support) + 1}", **{"from": "staff"}, text=reply, at=now_iso()))

    def merge(self, target, update):
        for k, v in update.items():
            if isinstance(v, dict) and isinstance(target.get(k), dict):
                self.merge(target[k], v)
            else:
                target[k] = v

    def dispatch(self, method, path, body, query):
        with self.lock:
            self.tick()
            fn = ROUTES.get((method, path))
            if fn is None:
                raise Err(404, "Служба этого не умеет: " + method + " " + path, "not_found")
            out = fn(self, body, query)
            if method != "GET" and path not in NO_BUMP:
                self.epoch += 1
            return out

    # --- tunnel ------------------------------------------------------------------------------------
    @route("GET", "/api/status")
    def status(self, b, q):
        if self.s["connected"]:
            self.traffic()
        d = (self.s["update"] or {}).get("download")
        if d and d["state"] == "downloading":
            d["done"] = min(d["total"], d["done"] + d["total"] // 4)
            if d["done"] >= d["total"]:
                d.update(state="ready", sha256=hashlib.sha256(d["version"].encode()).hexdigest())
                self.log("update " + d["version"] + " downloaded")
        return self.status_view()

    @route("POST", "/api/connect")
    def connect(self, b, q):
        self.gate()
        p = self.resolve(text(b, "name"), flag_of(b, "auto"))
        self.take(p, text(b, "name"))
        self.s.update(connected=True, state="connected", reason="", detail="", since=now_iso(), up=0, down=0)
        self.reads = 0
        self.log("connected to " + p["name"])
        return self.status_view()

    @route("POST", "/api/disconnect")
    def disconnect(self, b, q):
        self.drop("stopped")
        return self.status_view()

    @route("POST", "/api/switch")
    def switch(self, b, q):
        self.gate()
        if not self.s["connected"]:
            raise Err(409, "Туннель не поднят", "not_connected")
        p = self.resolve(text(b, "name"), text(b, "name") == "")
        self.take(p, text(b, "name"))
        self.log("switched to " + p["name"])
        return self.status_view()

    @route("GET", "/api/probe")
    def probe(self, b, q):
        self.probes += 1
        self.probed = True
        return dict(results=[dict(name=p["name"], rtt=self.rtt(p["name"]), ttfb=self.rtt(p["name"]) * 2, status=204,
                                  error="", jitter=crc(p["name"]) % 7) for p in self.all_profiles()])

    @route("POST", "/api/profiles/import")
    def import_profile(self, b, q):
        body = text(b, "text")
        if not (re.search(r"^\s*\[Interface\]", body, re.M) and re.search(r"^\s*\[Peer\]", body, re.M)):
            raise Err(400, "Это не конфигурация WireGuard: нужны разделы [Interface] и [Peer]", "bad_config")
        m = re.search(r"^\s*Endpoint\s*=\s*(\S+?)(?::(\d+))?\s*$", body, re.M)
        # Unnamed, it takes the name the Import screen suggests: a "# Name" line, else the endpoint's host.
        named = re.search(r"^\s*#\s*Name\s*[:=]\s*(.+?)\s*$", body, re.M | re.I)
        name = (text(b, "name").strip() or (named.group(1) if named else "") or (m.group(1).strip("[]") if m else "")
                or f"Импорт {len(self.imported) + 1}")
        self.imported = [p for p in self.imported if p["name"] != name]
        amnezia = re.search(r"^\s*J(c|min|max)\s*=", body, re.M)
        self.imported.append(profile(name, "awg" if amnezia else "wireguard", "", m.group(1) if m else "", int(m.group(2) or 0) if m else 0,
                                     own=True))
        self.log("imported profile " + name)
        return dict(name=name)

    @route("DELETE", "/api/profiles/import")
    def remove_profile(self, b, q):
        name = q.get("name", "")
        if not any(p["name"] == name for p in self.imported):
            raise Err(404, "Нет такого импортированного профиля", "not_found")
        self.imported = [p for p in self.imported if p["name"] != name]
        if self.s["profile"] == name:
            self.drop("stopped")
        self.log("removed profile " + name)
        return dict(ok=True)

    # --- diagnostics -------------------------------------------------------------------------------
    def report(self):
        a, t = self.acct(), self.settings["tunnel"]
        paid = bool(self.s["subscription"]) or bool(a and a["free"]["active"])
        broken = self.s["state"] == "offline" and self.s["reason"] not in ("", "stopped")
        found = [
            dict(name="Служба", ok=True, detail="версия " + self.s["version"]),
            dict(name="Вход", ok=a is not None, detail="" if a else "вход не выполнен", fix="Войдите в аккаунт"),
            dict(name="Подписка", ok=paid, detail="" if paid else "нет подписки и бесплатный тариф не включён",
                 fix="Включите бесплатный тариф", action="activate_free" if a and not paid else ""),
            dict(name="DNS", ok=not (t["dns"] == "custom" and not t["dnsCustom"].strip()),
                 detail="выбран свой DNS, но адрес пуст", fix="Вернуть DNS по умолчанию", action="reset_dns"),
            dict(name="Туннель", ok=not broken, detail="последняя ошибка: " + self.s["reason"],
                 fix="Переподключиться", action="reconnect"),
            dict(name="Внешний адрес", ok=True,
                 detail=("адрес сервера " + self.s["profile"]) if self.s["connected"] else "ваш обычный адрес"),
        ]
        for f in found:
            f.setdefault("fix", "")
            f.setdefault("action", "")
            if f["ok"]:  # a passed check tells no fix; only the service and address keep their detail
                f.update(fix="", action="", detail=f["detail"] if f["name"] in ("Служба", "Внешний адрес") else "")
        bad = [f["name"] for f in found if not f["ok"]]
        return dict(findings=found, summary=f"Найдено проблем: {len(bad)}" if bad else "Проблем не найдено",
                    problem=bad[0] if bad else "", epoch=self.epoch)

    @route("POST", "/api/doctor/fix")
    def doctor_fix(self, b, q):
        if b.get("epoch") != self.epoch:
            raise Err(409, "Состояние изменилось с прошлой проверки", "stale_epoch")
        action = text(b, "action")
        if action == "activate_free":
            self.activate_free({}, {})
        elif action == "reset_dns":
            self.settings["tunnel"].update(dns="cloudflare", dnsCustom="")
        elif action == "reconnect":
            self.gate()
            self.take(self.resolve(self.s["pick"], self.s["pick"] == ""), self.s["pick"])
            self.s.update(connected=True, state="connected", reason="", detail="", since=now_iso())
        else:
            raise Err(400, "Неизвестное исправление: " + action, "unknown_action")
        self.epoch += 1
        self.log("doctor fixed " + action)
        return dict(fixed=True, report=self.report())

    @route("GET", "/api/connections")
    def connections(self, b, q):
        if not self.s["connected"]:
            return dict(connections=[])
        recent = sorted(self.visits.values(), key=lambda v: v["last"], reverse=True)[:3]
        return dict(connections=[dict(network=v["network"], host=v["host"], addr=v["addr"], port=v["port"],
                                      route=v["route"], since=v["last"], up=v["up"] // 3, down=v["down"] // 3)
                                 for v in recent])

    @route("POST", "/api/history/clear")
    def clear_history(self, b, q):
        self.visits.clear()
        return dict(ok=True)

    @route("GET", "/api/logs")
    def get_logs(self, b, q):
        try:
            n = max(0, int(q.get("n", "300")))
        except ValueError:
            raise Err(400, "n должно быть числом", "bad_request")
        return dict(lines=list(self.logs)[-n:] if n else [])

    # --- settings ----------------------------------------------------------------------------------
    @route("POST", "/api/settings")
    def update_settings(self, b, q):
        lan = b.get("lanProxy")
        if isinstance(lan, dict) and "port" in lan:
            if type(lan["port"]) is not int or not 1 <= lan["port"] <= 65535:
                raise Err(400, "Порт должен быть от 1 до 65535", "bad_port")
        tun = b.get("tunnel")
        if isinstance(tun, dict) and tun.get("dnsCustom"):
            for addr in str(tun["dnsCustom"]).split(","):
                try:
                    ipaddress.ip_address(addr.strip())
                except ValueError:
                    raise Err(400, "Это не адрес DNS-сервера: " + addr.strip(), "bad_dns")
        known = {k: v for k, v in b.items() if k in self.settings and v is not None}
        for k, v in known.items():
            if isinstance(self.settings[k], dict) != isinstance(v, dict):
                raise Err(400, "Неверное значение поля " + k, "bad_settings")
            if isinstance(v, dict):  # a section comes whole: the client leaves out the fields at their defaults
                known[k] = dict(default_settings()[k], **v)
        if isinstance(known.get("tunnel"), dict):
            changed = ["tunnel." + k for k, v in known["tunnel"].items() if self.settings["tunnel"].get(k) != v]
            self.policy["userSet"] = sorted(set(self.policy["userSet"]) | set(changed))
        self.merge(self.settings, known)
        self.log("settings changed: " + ", ".join(known) if known else "settings unchanged")
        return self.settings

    @route("POST", "/api/split")
    def set_split(self, b, q):
        for d in id_list(b, "domains"):
            if not SITE.fullmatch(d):
                raise Err(400, "Это не адрес сайта: " + d, "bad_domain")
        for c in id_list(b, "cidrs"):
            try:
                ipaddress.ip_network(c, strict=False)
            except ValueError:
                raise Err(400, "Это не адрес или подсеть: " + c, "bad_cidr")
        self.split = dict(enabled=flag_of(b, "enabled"), domains=id_list(b, "domains"), cidrs=id_list(b, "cidrs"),
                          russiaDirect=flag_of(b, "russiaDirect"))
        self.log("split set")
        return self.split

    @route("POST", "/api/policy/reset")
    def reset_policy(self, b, q):
        defaults = default_settings()["tunnel"]
        for field in (k[len("tunnel."):] for k in self.policy["userSet"] if k.startswith("tunnel.")):
            if field in defaults:
                self.settings["tunnel"][field] = defaults[field]
        self.policy = json.loads(json.dumps(POLICY))
        self.log("policy reset")
        return self.policy

    @route("POST", "/api/telemetry")
    def telemetry(self, b, q):
        self.s["telemetry"] = flag_of(b, "enabled")
        return dict(ok=True)

    @route("POST", "/api/reset")
    def reset(self, b, q):
        self.settings, self.split, self.apps_direct = default_settings(), default_split(), {"mt5"}
        self.policy["userSet"] = []
        if flag_of(b, "own"):
            self.imported, self.overrides = [], {}
        self.log("settings reset" + (" with own data" if flag_of(b, "own") else ""))
        return dict(ok=True)

    # --- apps / games ------------------------------------------------------------------------------
    def apps_view(self):
        game = self.running_game()
        return dict(active=self.s["connected"], apps=[
            dict(id=i, name=n, kind=k, icon=True, running=(i == "steam" and game is not None) or i == "telegram",
                 direct=i in self.apps_direct, auto=i in POLICY["apps"], note="") for i, n, k in APPS])

    @route("POST", "/api/apps")
    def set_apps(self, b, q):
        ids = {i for i, _, _ in APPS}
        self.apps_direct = set(id_list(b, "direct")) & ids
        self.log("direct apps: " + ", ".join(sorted(self.apps_direct)))
        return self.apps_view()

    def icon(self, known, q):
        i = q.get("id", "")
        if i not in known:
            raise Err(404, "Нет такой иконки", "not_found")
        return Raw(png(i), "image/png")

    def server_countries(self):
        return sorted({code_of(p["name"]) for p in PROFILES if not p["private"]} - {""})

    def games_view(self):
        g, game = self.games, self.running_game()
        node_country = code_of(self.s["profile"]) if self.s["connected"] else ""
        wanted = [x for x in GAMES if x["id"] in (g["selected"] or g["installed"])]
        return dict(enabled=g["enabled"], auto=g["auto"], selected=g["selected"], running=[game] if game else [],
                    catalog=GAMES, countries=sorted({c for x in GAMES for c in x["countries"]}),
                    node=self.s["profile"] if self.s["connected"] else "", nodeCountry=node_country,
                    near=any(node_country in x["countries"] for x in wanted), available=self.server_countries(),
                    installed=g["installed"], icons=[x["id"] for x in GAMES])

    @route("POST", "/api/games")
    def update_games(self, b, q):
        for k in ("enabled", "auto"):
            if b.get(k) is not None:
                self.games[k] = bool(b[k])
        if b.get("selected") is not None:
            self.games["selected"] = [i for i in id_list(b, "selected") if any(x["id"] == i for x in GAMES)]
        self.log("games: enabled=%s selected=%s" % (self.games["enabled"], ",".join(self.games["selected"])))
        return self.games_view()

    # --- overrides ---------------------------------------------------------------------------------
    def overrides_view(self):
        return dict(overrides=[dict(host=h, ips=ips) for h, ips in self.overrides.items()])

    @route("POST", "/api/overrides/import")
    def import_overrides(self, b, q):
        def is_ip(x):
            try:
                ipaddress.ip_address(x)
                return True
            except ValueError:
                return False
        raw, pairs = text(b, "text").strip(), []
        try:
            data = json.loads(raw) if raw[:1] in "{[" and raw else None
        except ValueError:
            data = None
        if isinstance(data, dict):
            pairs = [(h, ip) for h, ips in data.items() for ip in (ips if isinstance(ips, list) else [ips])]
        elif isinstance(data, list):
            pairs = [(e.get("host", ""), ip) for e in data if isinstance(e, dict) for ip in e.get("ips") or []]
        else:
            for line in raw.splitlines():
                parts = line.split("#")[0].split()
                if len(parts) >= 2 and is_ip(parts[0]):
                    pairs += [(name, parts[0]) for name in parts[1:]]
                elif len(parts) >= 2 and is_ip(parts[1]):
                    pairs.append((parts[0], parts[1]))
        pairs = [(str(h).strip().lower(), str(ip).strip()) for h, ip in pairs if str(h).strip() and is_ip(str(ip).strip())]
        if not pairs:
            raise Err(400, "Не нашёл ни одной пары «имя адрес»", "bad_overrides")
        for h, ip in pairs:
            ips = self.overrides.setdefault(h, [])
            if ip not in ips:
                ips.append(ip)
        self.log(f"overrides imported: {len(pairs)}")
        return self.overrides_view()

    @route("POST", "/api/overrides/clear")
    def clear_overrides(self, b, q):
        self.overrides = {}
        return self.overrides_view()

    # --- account -----------------------------------------------------------------------------------
    @route("POST", "/api/login-code/request")
    def request_code(self, b, q):
        email = text(b, "email").strip().lower()
        if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
            raise Err(400, "Проверьте адрес почты", "bad_email")
        wait = int(self.code_sent + 60 - time.time() + 0.999)
        if wait > 0:
            raise Err(429, f"Новый код можно запросить через {wait} с", "cooldown", retryAfter=wait)
        code = "".join(secrets.choice("0123456789") for _ in range(6))
        self.codes[email], self.code_sent = (code, time.time() + 600), time.time()
        print(f"mail code for {email}: {code}", flush=True)
        self.log("login code sent to " + email)
        return dict(retryAfter=60)

    @route("POST", "/api/login-code/verify")
    def verify_code(self, b, q):
        email, code = text(b, "email").strip().lower(), text(b, "code").strip()
        sent = self.codes.get(email)
        if not sent or sent[1] < time.time() or not secrets.compare_digest(sent[0], code):
            raise Err(400, "Код не подошёл", "bad_code")
        del self.codes[email]
        key = next((k for k, a in self.accounts.items() if a["email"] == email), None)
        if key is None:
            key = " ".join(secrets.choice(WORDS) for _ in range(12))
            self.register(key, email)
        self.sign_in(key)
        return dict(ok=True, warning="")

    @route("POST", "/api/signup/anon")
    def signup_anon(self, b, q):
        key = " ".join(secrets.choice(WORDS) for _ in range(12))
        self.register(key)
        self.log("anonymous account registered")
        return dict(words=key)

    @route("POST", "/api/login")
    def login(self, b, q):
        key = " ".join(text(b, "key").lower().split())
        if key not in self.accounts:
            raise Err(403, "Такого ключа нет", "bad_key")
        self.sign_in(key)
        return dict(ok=True, warning="")

    @route("POST", "/api/logout")
    def logout(self, b, q):
        self.sign_out()
        self.log("signed out")
        return dict(ok=True)

    @route("POST", "/api/account/delete")
    def delete_account(self, b, q):
        self.need_login()
        key = self.account
        self.sign_out()
        del self.accounts[key]
        self.log("account deleted")
        return dict(ok=True)

    def devices_view(self, a):
        return dict(limit=DEVICE_LIMIT, devices=[dict(d, current=d["hwid"] == self.hwid) for d in a["devices"]])

    @route("GET", "/api/devices")
    def devices(self, b, q):
        a = self.acct()
        return self.devices_view(a) if a else dict(devices=[], limit=DEVICE_LIMIT)

    @route("POST", "/api/devices/remove")
    def remove_device(self, b, q):
        a, hwid = self.need_login(), text(b, "hwid")
        if hwid == self.hwid:
            raise Err(400, "Это устройство нельзя удалить отсюда: выйдите из аккаунта", "current_device")
        if not any(d["hwid"] == hwid for d in a["devices"]):
            raise Err(404, "Нет такого устройства", "not_found")
        a["devices"] = [d for d in a["devices"] if d["hwid"] != hwid]
        self.log("device removed " + hwid)
        return dict(ok=True)

    def device_code(self, b):
        code = re.sub(r"[^A-Z0-9]", "", text(b, "code").upper())
        c = self.device_codes.get(code)
        if c and c["expires"] < time.time():
            del self.device_codes[code]
            c = None
        return code, c

    @route("POST", "/api/login-device/start")
    def start_device_login(self, b, q):
        code = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(8))
        other = bool(text(b, "device_name"))
        self.device_codes[code] = dict(expires=time.time() + 600, approved=None,
                                       hwid=("dev-" + secrets.token_hex(6)) if other else self.hwid,
                                       device_name=text(b, "device_name") or self.host,
                                       device_type=text(b, "device_type") or self.type, country=text(b, "country") or "SE")
        self.log("device login code issued")
        url = "https://site.example/tv?c=" + code
        return dict(code=code, url=url, expiresIn=600, interval=2, qr=qr(url))

    @route("POST", "/api/login-device/poll")
    def poll_device_login(self, b, q):
        code, c = self.device_code(b)
        if c is None:
            raise Err(410, "Код устарел", "code_gone")
        if c["approved"] is None:
            return dict(pending=True)
        del self.device_codes[code]
        if c["approved"] not in self.accounts:
            raise Err(410, "Аккаунт удалён", "account_deleted")
        self.sign_in(c["approved"])
        self.epoch += 1
        return dict(loggedIn=True)

    @route("POST", "/api/login-device/info")
    def device_login_info(self, b, q):
        _, c = self.device_code(b)
        if c is None:
            raise Err(404, "Нет такого кода", "not_found")
        return dict(device_name=c["device_name"], device_type=c["device_type"], country=c["country"])

    @route("POST", "/api/login-device/approve")
    def approve_device_login(self, b, q):
        key = " ".join(text(b, "key").lower().split())
        if key and key not in self.accounts:
            raise Err(403, "Такого ключа нет", "bad_key")
        key = key or self.account
        a = self.need_login() if not key else self.accounts[key]
        _, c = self.device_code(b)
        if c is None:
            raise Err(404, "Нет такого кода", "not_found")
        if not any(d["hwid"] == c["hwid"] for d in a["devices"]):
            if len(a["devices"]) >= DEVICE_LIMIT:
                raise Err(403, "Достигнут предел устройств", "device_limit")
            a["devices"].append(dict(hwid=c["hwid"], name=c["device_name"], type=c["device_type"], last_seen=now_iso()))
        c["approved"] = key
        self.log("device login approved for " + c["device_name"])
        return dict(ok=True)

    @route("GET", "/api/referral")
    def referral(self, b, q):
        self.need_login()
        code = format(crc(self.account), "08X")
        url = "https://site.example/r/" + code
        return dict(url=url, code=code, invited=0, activated=0, reward="", terms="https://site.example/referral/terms", qr=qr(url))

    @route("POST", "/api/free/activate")
    def activate_free(self, b, q):
        f = self.need_login()["free"]
        if not f["active"]:
            f.update(active=True, resetsAt=now_iso(7 * 86400))
            self.log("free plan activated")
        return self.free_view()

    # --- Members the Home extras call (free-plan nudge, trial, pay page) ----------------------------
    @route("POST", "/api/free/nudge")
    def free_nudge(self, b, q):
        self.need_login()
        self.log("free nudge " + text(b, "stage") + ": " + text(b, "action"))
        return dict(ok=True)

    @route("POST", "/api/free/trial")
    def start_trial(self, b, q):
        self.need_login()
        raise Err(403, "Пробный период недоступен", "trial_unavailable")

    @route("GET", "/api/free/pay")
    def pay_info(self, b, q):
        self.need_login()
        return dict(enableUrl="https://site.example/pay")

    # --- support / notices / bug reports -----------------------------------------------------------
    def chat(self, after=""):
        ids = [m["id"] for m in self.support]
        msgs = self.support[ids.index(after) + 1:] if after in ids else self.support
        return dict(messages=msgs, agentTyping=bool(self.support_due))

    @route("POST", "/api/support/messages")
    def send_support(self, b, q):
        msg, client = text(b, "text").strip(), text(b, "clientId")
        if not msg:
            raise Err(400, "Пустое сообщение", "empty")
        if client and client in self.support_clients:
            return self.chat()
        t = time.time()
        while self.support_sends and self.support_sends[0] < t - 10:
            self.support_sends.popleft()
        if len(self.support_sends) >= 3:
            raise Err(429, "Слишком часто, подождите немного", "rate_limited")
        self.support_sends.append(t)
        self.support_clients.add(client)
        self.support.append(dict(id=f"m{len(self.support) + 1}", **{"from": "user"}, text=msg, at=now_iso()))
        short = msg if len(msg) <= 60 else msg[:57] + "…"
        self.support_due.append((t + 1, f"Получили ваше сообщение «{short}». Разбираемся и скоро ответим."))
        self.log("support message sent")
        return self.chat()

    @route("POST", "/api/notices/seen")
    def notices_seen(self, b, q):
        ids = id_list(b, "ids")
        for n in self.notices:
            if not ids or n["id"] in ids:
                n["seen"] = True
        return dict(ok=True)

    @route("POST", "/api/notices/dismiss")
    def notices_dismiss(self, b, q):
        ids, undo = id_list(b, "ids"), flag_of(b, "undo")
        for n in self.notices:
            if n["id"] in ids:
                n["dismissed"] = not undo
                n["seen"] = n["seen"] or not undo  # a dismissed notice counts as read
        return dict(ok=True)

    @route("POST", "/api/notices/clear")
    def notices_clear(self, b, q):
        self.notices = [n for n in self.notices if not n["dismissed"]]
        return dict(ok=True)

    @route("POST", "/api/bugreport")
    def bug_report(self, b, q):
        if flag_of(b, "dismiss"):
            self.s["crashed"] = False
            return dict(sent=False)
        report, crash = text(b, "text").strip(), text(b, "crash")
        if not report and not crash:
            raise Err(400, "Опишите, что случилось", "empty")
        bug = dict(id=f"BR-{len(self.bugs) + 1:04d}", text=report, contact=text(b, "contact"), crash=crash,
                   coreCrashed=self.s["crashed"], logs=list(self.logs)[-200:] if flag_of(b, "logs", True) else [])
        if not self.s["network"]:  # no network (status "network" empty): the site is out of reach
            return dict(sent=False, error="Сайт недоступен",
                        report="\n\n".join(x for x in (report, bug["contact"], crash, "\n".join(bug["logs"])) if x))
        self.bugs.append(bug)
        self.s["crashed"] = False  # the core's own crash record goes with any report sent after it
        self.log("bug report stored " + bug["id"])
        return dict(sent=True, id=bug["id"])

    # --- update ------------------------------------------------------------------------------------
    @route("POST", "/api/update/download")
    def download_update(self, b, q):
        u = self.s["update"]
        if not u or not u.get("available"):
            raise Err(404, "Обновлений нет", "no_update")
        if (u.get("download") or {}).get("state") not in ("downloading", "ready"):
            latest = u.get("latest", "")
            u["download"] = dict(version=latest, state="downloading", done=0, total=8 << 20,
                                 path=f"/tmp/bag-{latest}.bin", sha256="", error="")
            self.log("update download started")
        return dict(ok=True)

    @route("POST", "/api/update/install")
    def install_update(self, b, q):
        u = self.s["update"]
        if not u or (u.get("download") or {}).get("state") != "ready":
            raise Err(409, "Обновление ещё не скачано", "not_ready")
        self.s.update(version=u.get("latest", self.s["version"]), update=None)
        self.log("update installed")
        return dict(ok=True)

    # --- test control ------------------------------------------------------------------------------
    @route("POST", "/stub/state")
    def stub_state(self, b, q):
        for k, v in b.items():
            if k == "account" and isinstance(v, dict):
                key = " ".join(text(v, "key").lower().split()) or " ".join(secrets.choice(WORDS) for _ in range(12))
                self.register(key, text(v, "email"))
                self.sign_in(key)
            elif k == "free" and isinstance(v, dict):
                self.merge(self.need_login()["free"], v)
            elif k in ("settings", "split", "games") and isinstance(v, dict):
                self.merge(getattr(self, k), v)
            elif isinstance(v, dict) and isinstance(self.s.get(k), dict):
                self.merge(self.s[k], v)
            else:
                self.s[k] = v
        self.log("state set by test: " + ", ".join(b))
        return self.status_view()


# Reads that are one expression of the state.
ROUTES.update({("GET", "/api/" + path): fn for path, fn in {
    "profiles": lambda c, b, q: dict(profiles=c.all_profiles()),
    "own": lambda c, b, q: dict(servers=[dict(o, state="connected") if c.s["connected"] and c.s["pick"] == "own:%d" % o["nodeId"]
                                         else o for o in OWN]),
    "doctor": lambda c, b, q: c.report(),
    "history": lambda c, b, q: dict(visits=sorted(c.visits.values(), key=lambda v: v["last"], reverse=True)),
    "settings": lambda c, b, q: c.settings,
    "split": lambda c, b, q: c.split,
    "policy": lambda c, b, q: c.policy,
    "site-hosts": lambda c, b, q: dict(hosts=["site.example"]),
    "apps": lambda c, b, q: c.apps_view(),
    "apps/icon": lambda c, b, q: c.icon({i for i, _, _ in APPS}, q),
    "games/icon": lambda c, b, q: c.icon({g["id"] for g in GAMES}, q),
    "games": lambda c, b, q: c.games_view(),
    "overrides": lambda c, b, q: c.overrides_view(),
    "cabinet-link": lambda c, b, q: dict(url=f"http://127.0.0.1:{c.port}/cabinet/{q.get('to', 'tariffs')}", fallback=True),
    "free": lambda c, b, q: c.free_view(),
    "support/code": lambda c, b, q: dict(code=format(crc(c.hwid + str(int(time.time() // 600))) % 1000000, "06d"), expiresIn=600),
    "support/messages": lambda c, b, q: c.chat(q.get("after", "")),
    "notices": lambda c, b, q: dict(notices=c.notices),
}.items()})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    core = None
    token = ""

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, obj):
        if isinstance(obj, Raw):
            data, ctype = obj.data, obj.ctype
        else:
            data, ctype = json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        method, u = self.command, urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n > 0 else b""
        try:
            if u.path.startswith("/cabinet/") and method == "GET":
                return self.reply(200, dict(page=u.path[len("/cabinet/"):], note="Оплаты в этой замене службы нет."))
            if not secrets.compare_digest(self.headers.get("X-Bag-Token", "").encode(), self.token.encode()):
                raise Err(401, "Нет или неверный токен X-Bag-Token", "unauthorized")
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise Err(400, "Тело запроса не JSON", "bad_json")
            if not isinstance(body, dict):
                raise Err(400, "Тело запроса должно быть объектом JSON", "bad_json")
            self.reply(200, self.core.dispatch(method, u.path, body, query))
        except Err as e:
            self.reply(e.status, e.body)
        except Exception as e:  # a fault of the stand-in itself still answers in the error format
            self.reply(500, dict(error="Сбой замены службы: %r" % e, reason="internal"))

    do_POST = do_DELETE = do_PUT = do_PATCH = do_GET


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the core service (bagd); not the real daemon.")
    parser.add_argument("--port", type=int, default=8777)
    port = parser.parse_args().port
    Handler.core = Core(port)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    folder = os.path.join(os.environ.get("XDG_CONFIG_HOME") or os.path.expanduser("~/.config"), "bag")
    os.makedirs(folder, exist_ok=True)
    Handler.token = secrets.token_hex(24)
    with open(os.open(os.path.join(folder, "ui-token"), os.O_WRONLY | os.O_CREAT | os.O_TRUNC, 0o600), "w") as f:
        f.write(Handler.token + "\n")
    print(f"bagd stand-in listening on 127.0.0.1:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
