#!/usr/bin/env python3
"""Stand-in for the ESP32 tag/anchor hardware (not the real firmware).

Connects to the app's device bridge (TCP 127.0.0.1:--port) and plays the serial side:
- sends device lines at --hz: the lines of --lines FILE (looping), or, without a file, JSON
  records of 4 fixed anchors and one tag (--gen-tag) moving on a circle;
- answers each downlink command of a tag in --tags with a cmd_ack line:
    START <tag> IMU <0|1> IMUHZ <hz> ALGO <0|1> [SESSION <id>] [DURATION <s>]  -> cmd 1
    STOP <tag> -> cmd 2, ERASE <tag> -> cmd 3 (clears the log),
    LINE <tag> LEFT <x>,<y> RIGHT <x>,<y> -> cmd 5, LINE <tag> ANCHORS <l>,<r> -> cmd 6 (no rec)
- while a tag logs (START..STOP, or until DURATION), each JSON tag line sent for it is logged as
  a 52-byte range record of DumpCollector's byte protocol:
    type u8=2, res u8=0, plen u16=32, ts i64 (t_meas us), a0 u32 (a0time, 0xFFFFFFFF = none),
    sid u32 (session id, 0 = none), then f32 d0..d3 and f32 rssi0..3 (NaN = none), all LE;
  and each JSON anchor line as a 40-byte mesh record in the log of every logging tag:
    type u8=3, same header with plen=20, then anchor id u8, 3 pad bytes, f32 d0..d3;
- answers `DUMP <tag> [SESSION <id>] [FROM <off>]` with JSON dump chunks:
    {"type":"dump","id":tag,"dump_id":n,"seq":1..,"off":first byte,"next":end byte,
     "total":records of the (session's) log,"last":0|1,"b64":records,"plen":payload bytes}
  Offsets are byte offsets in the tag's log; a chunk holds only back-to-back records.
"""
import argparse, base64, json, math, socket, struct, sys, threading, time

REC = struct.Struct("<BBHqII8f")  # header (20 bytes) + range payload (32 bytes)
MESH = struct.Struct("<BBHqIIB3x4f")  # header (20 bytes) + mesh payload (20 bytes)
A0_NA = 0xFFFFFFFF
ANCHORS = [(0.0, 0.0), (40.0, 0.0), (40.0, 20.0), (0.0, 20.0)]


def ids(spec):
    out = []
    for part in spec.split(","):
        a, _, b = part.partition("-")
        out += range(int(a), int(b or a) + 1)
    return out


class Device:
    def __init__(self, sock, tags, chunk_recs):
        self.sock, self.chunk_recs = sock, chunk_recs
        self.lock = threading.Lock()
        self.tags = {t: {"log": bytearray(), "on": False, "sid": 0, "until": None, "acks": 0}
                     for t in tags}
        self.dump_id = 0

    def send(self, line):
        with self.lock:
            self.sock.sendall(line.encode() + b"\n")

    def log_line(self, line):
        """Log a JSON tag line as a range record when its tag is logging."""
        try:
            r = json.loads(line)
        except ValueError:
            return
        if not isinstance(r, dict) or r.get("type") not in ("tag", "anchor"):
            return
        def f4(v):
            v = [float(x) if x is not None else math.nan for x in (v or [])][:4]
            return v + [math.nan] * (4 - len(v))
        with self.lock:
            if r["type"] == "anchor":
                ts = int(r.get("t_meas") or time.time() * 1e6)
                for st in self.tags.values():
                    if st["on"]:
                        st["log"] += MESH.pack(3, 0, 20, ts, A0_NA, st["sid"], int(r["id"]), *f4(r.get("dist")))
                return
            st = self.tags.get(r.get("id"))
            if not st or not st["on"]:
                return
            if st["until"] and time.time() >= st["until"]:
                st["on"] = False
                return
            try:
                ts = int(r.get("t_meas") or time.time() * 1e6)
                a0 = int(r["a0time"]) & 0xFFFFFFFF if r.get("a0time") is not None else A0_NA
                st["log"] += REC.pack(2, 0, 32, ts, a0, st["sid"],
                                      *f4(r.get("dist")), *f4(r.get("rssi")))
            except (TypeError, ValueError, struct.error) as e:
                print("device: not logged (%s): %s" % (e, line), file=sys.stderr)

    def ack(self, tag, cmd, config=False):
        st = self.tags[tag]
        st["acks"] += 1
        a = {"type": "cmd_ack", "id": tag, "cmd": cmd, "seq": st["acks"], "status": 0}
        if not config:
            a["rec"] = 1 if st["on"] else 0
        self.send(json.dumps(a))

    def command(self, line):
        w = line.split()
        if len(w) < 2 or not w[1].lstrip("-").isdigit() or int(w[1]) not in self.tags:
            print("device: ignored %r" % line, file=sys.stderr)
            return
        op, tag, st = w[0].upper(), int(w[1]), self.tags[int(w[1])]
        opt = {w[i].upper(): w[i + 1] for i in range(2, len(w) - 1)}
        print("device: %s" % line, file=sys.stderr)
        if op == "START":
            with self.lock:
                dur = float(opt.get("DURATION", 0))
                st.update(on=True, sid=int(opt.get("SESSION", 0)) & 0xFFFFFFFF,
                          until=time.time() + dur if dur > 0 else None)
            self.ack(tag, 1)
        elif op == "STOP":
            st["on"] = False
            self.ack(tag, 2)
        elif op == "ERASE":
            with self.lock:
                st["log"] = bytearray()
            self.ack(tag, 3)
        elif op == "LINE" and "LEFT" in opt and "RIGHT" in opt:
            self.ack(tag, 5, config=True)
        elif op == "LINE" and "ANCHORS" in opt:
            self.ack(tag, 6, config=True)
        elif op == "DUMP":
            self.dump(tag, int(opt.get("SESSION", 0)), int(opt.get("FROM", 0)))
        else:
            print("device: unknown command %r" % line, file=sys.stderr)

    def dump(self, tag, sid, frm):
        with self.lock:
            log = bytes(self.tags[tag]["log"])
            self.dump_id += 1
            dump_id = self.dump_id
        recs, o = [], 0
        while o < len(log):  # records of 20 header bytes + plen
            n = 20 + struct.unpack_from("<H", log, o + 2)[0]
            recs.append((o, log[o:o + n]))
            o += n
        recs = [(o, b) for o, b in recs if not sid or struct.unpack_from("<I", b, 16)[0] == sid]
        total = len(recs)
        chunks, cur = [], []
        for o, b in recs:
            if o < frm:
                continue
            if cur and (len(cur) >= self.chunk_recs or cur[-1][0] + len(cur[-1][1]) != o):
                chunks.append(cur)
                cur = []
            cur.append((o, b))
        chunks.append(cur)  # the last chunk; may be empty
        for i, c in enumerate(chunks):
            payload = b"".join(b for _, b in c)
            off = c[0][0] if c else frm
            self.send(json.dumps({
                "type": "dump", "id": tag, "dump_id": dump_id, "seq": i + 1, "off": off,
                "next": off + len(payload), "total": total, "last": int(i == len(chunks) - 1),
                "b64": base64.b64encode(payload).decode(), "plen": len(payload)}))

    def reader(self):
        buf = b""
        while True:
            try:
                data = self.sock.recv(4096)
            except OSError:
                data = b""
            if not data:
                print("device: link closed", file=sys.stderr)
                return
            buf += data
            while b"\n" in buf:
                line, buf = buf.split(b"\n", 1)
                line = line.decode(errors="replace").strip()
                if line:
                    try:
                        self.command(line)
                    except (ValueError, KeyError) as e:
                        print("device: bad command %r: %s" % (line, e), file=sys.stderr)


def generated(tag):
    """4 fixed anchors and one tag on a circle: one block of 5 lines per tick."""
    t0, n = time.monotonic(), 0
    while True:
        now_us = int(time.time() * 1e6)
        a0ms = int((time.monotonic() - t0) * 1000) + 1000
        block = []
        for i, (ax, ay) in enumerate(ANCHORS):
            block.append(json.dumps({
                "type": "anchor", "id": i, "seq": n,
                "dist": [round(math.dist((ax, ay), b), 3) for b in ANCHORS],
                "gnss": [22.59 + ay * 9e-6, 113.96 + ax * 9.8e-6, 0.0],
                "t_meas": now_us, "tloc": 1}))
        ang = n * 0.05
        x, y = 20 + 8 * math.cos(ang), 10 + 6 * math.sin(ang)
        dist = [round(math.dist((x, y), a), 3) for a in ANCHORS]
        block.append(json.dumps({
            "type": "tag", "id": tag, "seq": n, "uwb": [round(x, 3), round(y, 3)],
            "dist": dist, "rssi": [round(-40 - d, 1) for d in dist], "batt": 3.9,
            "gnss": [22.59 + y * 9e-6, 113.96 + x * 9.8e-6, 0.0],
            "t_meas": now_us, "tloc": 1, "a0time": a0ms}))
        yield block
        n += 1


def from_file(path):
    with open(path, encoding="utf-8") as f:
        lines = [l.rstrip("\r\n") for l in f if l.strip()]
    if not lines:
        sys.exit("device: %s has no lines" % path)
    while True:
        yield from ([l] for l in lines)


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, required=True, help="device bridge TCP port on --host")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--lines", help="file of device lines, one per line, sent in a loop")
    p.add_argument("--hz", type=float, default=5.0,
                   help="file lines per second, or generator ticks (4 anchors + 1 tag) per second")
    p.add_argument("--tags", default="0-7", help="tag ids that answer commands, e.g. 0-7 or 1,3")
    p.add_argument("--gen-tag", type=int, default=0, help="tag id of the generated tag")
    p.add_argument("--chunk-recs", type=int, default=4, help="records per dump chunk")
    p.add_argument("--wait", type=float, default=30.0, help="seconds to retry connecting")
    p.add_argument("--duration", type=float, default=0.0, help="stop after S seconds (0 = never)")
    a = p.parse_args()

    deadline = time.time() + a.wait
    while True:
        try:
            sock = socket.create_connection((a.host, a.port))
            break
        except OSError:
            if time.time() > deadline:
                sys.exit("device: cannot connect to %s:%d" % (a.host, a.port))
            time.sleep(0.5)
    print("device: connected to %s:%d" % (a.host, a.port), flush=True)
    dev = Device(sock, ids(a.tags), max(1, a.chunk_recs))
    rd = threading.Thread(target=dev.reader, daemon=True)
    rd.start()

    end = time.time() + a.duration if a.duration > 0 else None
    source = from_file(a.lines) if a.lines else generated(a.gen_tag)
    try:
        for block in source:
            if not rd.is_alive() or (end and time.time() >= end):
                break
            for line in block:
                dev.send(line)
                dev.log_line(line)
            time.sleep(1.0 / a.hz)
    except (OSError, KeyboardInterrupt):
        pass
    sock.close()


if __name__ == "__main__":
    main()
