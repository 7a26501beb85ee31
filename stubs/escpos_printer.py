#!/usr/bin/env python3
"""Stand-in for a LAN (TCP, "raw port 9100") ESC/POS receipt or kitchen printer.

It is not a printer: it listens on a TCP port of this machine, takes the ESC/POS bytes of each
job (one connection is one job, read to its end) and writes what a printer would have printed as
text, with the cuts and cash-drawer pulses marked. Point a printer row at it with conn LAN,
address 127.0.0.1 and the port given here.

    python3 stubs/escpos_printer.py --port 9100 [--out jobs.txt]
"""
import argparse
import socket
import sys
import time


def render(data: bytes) -> str:
    """The text of one job: the printed lines, [CUT] and [DRAWER] where the printer would act."""
    out, line, i = [], bytearray(), 0

    def flush():
        out.append(line.decode("ascii", "replace"))
        line.clear()

    while i < len(data):
        b = data[i]
        if b == 0x0A:                                   # LF: print the line
            flush(); i += 1
        elif b == 0x1B and i + 1 < len(data):           # ESC
            op = data[i + 1]
            if op == 0x40: i += 2                       # ESC @ initialise
            elif op in (0x61, 0x45): i += 3             # ESC a n align, ESC E n bold
            elif op == 0x64:                            # ESC d n feed n lines
                if line: flush()
                out.extend([""] * data[i + 2]); i += 3
            elif op == 0x70:                            # ESC p m t1 t2 drawer pulse
                out.append("[DRAWER]"); i += 5
            else: i += 2
        elif b == 0x1D and i + 1 < len(data):           # GS
            op = data[i + 1]
            if op == 0x21: i += 3                       # GS ! n character size
            elif op == 0x56:                            # GS V m [n] cut
                if line: flush()
                out.append("[CUT]"); i += 4 if data[i + 2] in (0x41, 0x42) else 3
            else: i += 2
        else:
            if b >= 0x20: line.append(b)
            i += 1
    if line: flush()
    return "\n".join(out)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=9100)
    ap.add_argument("--out", help="also append each job to this file")
    a = ap.parse_args()
    with socket.create_server((a.host, a.port)) as srv:
        print(f"ESC/POS printer stand-in on {a.host}:{a.port}", flush=True)
        while True:
            conn, peer = srv.accept()
            with conn:
                chunks = []
                while True:
                    c = conn.recv(65536)
                    if not c: break
                    chunks.append(c)
            job = f"=== job from {peer[0]} at {time.strftime('%H:%M:%S')} ===\n{render(b''.join(chunks))}\n"
            sys.stdout.write(job); sys.stdout.flush()
            if a.out:
                with open(a.out, "a", encoding="utf-8") as f: f.write(job)


if __name__ == "__main__":
    main()
