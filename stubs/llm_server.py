"""A stand-in for an OpenAI-compatible chat-completions server, for trying the app locally.

Usage: python3 stubs/llm_server.py [PORT]   (default port 8080)

Binds 127.0.0.1 only. Point the app's URL setting at http://localhost:PORT/v1.
Models: "stub-echo" replies "You said: <last user message>", "stub-reverse" replies it reversed.
Standard library only.
"""
import json
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = {
    "stub-echo": lambda text: "You said: " + text,
    "stub-reverse": lambda text: text[::-1],
}


def count_words(text):
    return len(str(text).split())


class Handler(BaseHTTPRequestHandler):
    # HTTP/1.0: the body is delimited by closing the connection, so a stream is read as it arrives.
    protocol_version = "HTTP/1.0"

    def send_json(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)

    def send_error_json(self, status, message, kind="invalid_request_error"):
        self.send_json(status, {"error": {"message": message, "type": kind}})

    def do_GET(self):
        if self.path.rstrip("/") == "/v1/models":
            self.send_json(200, {"object": "list", "data": [{"id": m, "object": "model"} for m in MODELS]})
        else:
            self.send_error_json(404, "no such path: " + self.path, "not_found_error")

    def do_POST(self):
        if self.path.rstrip("/") != "/v1/chat/completions":
            self.send_error_json(404, "no such path: " + self.path, "not_found_error")
            return
        try:
            length = int(self.headers.get("Content-Length") or 0)
            req = json.loads(self.rfile.read(length).decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            self.send_error_json(400, "request body is not valid JSON")
            return
        if not isinstance(req, dict) or not isinstance(req.get("messages"), list):
            self.send_error_json(400, "'messages' must be an array")
            return
        model = req.get("model")
        if not model:
            self.send_error_json(400, "'model' is required")
            return
        if model not in MODELS:
            self.send_error_json(400, "unknown model: %s (try %s)" % (model, ", ".join(MODELS)))
            return

        messages = [m for m in req["messages"] if isinstance(m, dict)]
        users = [m for m in messages if m.get("role") == "user"]
        text = users[-1].get("content") if users else ""
        if not isinstance(text, str):  # content given as parts: keep the text parts
            text = " ".join(p.get("text", "") for p in text or [] if isinstance(p, dict))
        reply = MODELS[model](text)
        reasoning = "%d messages, %d characters in the last user message" % (len(req["messages"]), len(text))
        prompt_tokens = sum(count_words(m.get("content") or "") for m in messages)
        completion_tokens = count_words(reply)
        usage = {"prompt_tokens": prompt_tokens, "completion_tokens": completion_tokens,
                 "total_tokens": prompt_tokens + completion_tokens}
        ident = "chatcmpl-" + uuid.uuid4().hex[:12]

        if not req.get("stream"):
            message = {"role": "assistant", "content": reply, "reasoning_content": reasoning}
            self.send_json(200, {"id": ident, "object": "chat.completion", "created": int(time.time()),
                                 "model": model, "usage": usage,
                                 "choices": [{"index": 0, "message": message, "finish_reason": "stop"}]})
            return

        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream; charset=utf-8")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()

        def event(payload):
            data = payload if isinstance(payload, str) else json.dumps(payload, ensure_ascii=False)
            self.wfile.write(("data: " + data + "\n\n").encode("utf-8"))
            self.wfile.flush()

        def chunk(delta, finish=None):
            event({"id": ident, "object": "chat.completion.chunk", "created": int(time.time()), "model": model,
                   "choices": [{"index": 0, "delta": delta, "finish_reason": finish}]})

        try:
            half = reasoning.find(", ") + 2
            for part in (reasoning[:half], reasoning[half:]):
                chunk({"reasoning_content": part})
            words = reply.split(" ")
            for i in range(0, len(words), 3):  # three words per chunk, spaces kept
                piece = " ".join(words[i:i + 3])
                chunk({"content": piece if i == 0 else " " + piece})
                time.sleep(0.05)
            chunk({}, "stop")
            opts = req.get("stream_options")
            if isinstance(opts, dict) and opts.get("include_usage"):
                event({"id": ident, "object": "chat.completion.chunk", "model": model, "choices": [], "usage": usage})
            event("[DONE]")
        except (BrokenPipeError, ConnectionResetError):
            pass  # the app cancelled the request
        self.close_connection = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on http://localhost:%d/v1" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
