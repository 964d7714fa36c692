#!/usr/bin/env python3
"""Stand-in for a Jira server with the Xray test-management app, for running this program
without one. It keeps the project of a JSON data file in memory, answers only the REST calls
that XrayJiraServiceCall makes, and prints a line for each request and each change.

    python3 stubs/jira_xray_server.py --port 8080 --data stubs/jira-data.json
"""
import argparse
import base64
import json
import re
import secrets
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

PLAN_TYPES = {"testplan": "Test Plan", "testset": "Test Set"}


class Jira:
    """The issues, users, transitions and login sessions of one project."""

    def __init__(self, data):
        self.project = data["project"]
        self.users = data["users"]
        self.transitions = data["transitions"]
        self.sessions = set()
        self.issues = {}
        self.last_id = 10000
        for issue in data["issues"]:
            self.add(issue)

    def new_id(self):
        self.last_id += 1
        return str(self.last_id)

    def add(self, issue):
        issue["id"] = self.new_id()
        for link in issue.get("links", []):
            link["id"] = self.new_id()
        self.issues[issue["key"]] = issue
        return issue

    def next_key(self):
        numbers = [int(key.rsplit("-", 1)[1]) for key in self.issues if key.startswith(self.project + "-")]
        return "%s-%d" % (self.project, max(numbers, default=0) + 1)

    def find(self, key, issue_type=None):
        issue = self.issues.get(key)
        if issue is None or issue_type not in (None, issue["fields"]["issuetype"]["name"]):
            raise Reply(404, {"errorMessages": ["Issue does not exist: " + key]})
        return issue

    def fields(self, issue):
        links = []
        for link in issue.get("links", []):
            shown = {"id": link["id"], "type": {"name": link["type"]}}
            for side in ("inwardIssue", "outwardIssue"):
                if side in link:
                    other = self.find(link[side])
                    shown[side] = {"id": other["id"], "key": other["key"]}
            links.append(shown)
        return dict(issue["fields"], issuelinks=links)


class Reply(Exception):
    """An answer with a status code and a JSON body, or none."""

    def __init__(self, code, body=None):
        super().__init__(code)
        self.code, self.body = code, body


class Handler(BaseHTTPRequestHandler):
    jira = None

    def log_message(self, fmt, *args):
        print(fmt % args, flush=True)

    def change(self, text):
        print("CHANGE " + text, flush=True)

    def do_GET(self):
        self.handle_call("GET")

    def do_PUT(self):
        self.handle_call("PUT")

    def do_POST(self):
        self.handle_call("POST")

    def handle_call(self, method):
        url = urlsplit(self.path)
        headers = []
        try:
            if not url.path.startswith("/rest/"):
                headers = self.login() if method == "GET" else []
                raise Reply(200 if headers else 404)
            session = re.search(r"JSESSIONID=([^;\s]+)", self.headers.get("Cookie", ""))
            if not session or session.group(1) not in self.jira.sessions:
                raise Reply(401)
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or "null")
            self.route(method, url.path.rstrip("/"), parse_qs(url.query), body)
            raise Reply(404)
        except Reply as reply:
            data = b"" if reply.body is None else json.dumps(reply.body).encode()
            self.send_response(reply.code)
            for name, value in headers:
                self.send_header(name, value)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    def login(self):
        """Gives the session cookies to a known user, else raises 401."""
        auth = self.headers.get("Authorization", "")
        try:
            user, _, password = base64.b64decode(auth[len("Basic "):]).decode().partition(":")
        except ValueError:
            user = password = None
        if not auth.startswith("Basic ") or self.jira.users.get(user) != password:
            raise Reply(401)
        session = secrets.token_hex(16)
        self.jira.sessions.add(session)
        return [("Set-Cookie", "JSESSIONID=%s; Path=/" % session),
                ("Set-Cookie", "atlassian.xsrf.token=%s; Path=/" % secrets.token_hex(8))]

    def route(self, method, path, query, body):
        jira = self.jira
        match = re.fullmatch(r"/rest/api/2/issue/([^/]+)(/transitions)?", path)
        if match and method == "GET" and not match.group(2):
            issue = jira.find(match.group(1))
            fields = jira.fields(issue)
            if "fields" in query:
                fields = {name: fields[name] for name in query["fields"][0].split(",") if name in fields}
            raise Reply(200, {"id": issue["id"], "key": issue["key"], "fields": fields})
        if match and method == "PUT" and not match.group(2):
            issue = jira.find(match.group(1))
            for operation in body["update"]["fixVersions"]:
                if "set" in operation:
                    issue["fields"]["fixVersions"] = operation["set"]
            self.change("%s fixVersions %s" % (issue["key"], json.dumps(issue["fields"]["fixVersions"])))
            raise Reply(204)
        if match and method == "POST" and match.group(2):
            issue = jira.find(match.group(1))
            status = jira.transitions.get(body["transition"]["id"])
            if status is None:
                raise Reply(400, {"errorMessages": ["Unknown transition " + body["transition"]["id"]]})
            issue["fields"]["status"] = {"name": status}
            self.change("%s status %s" % (issue["key"], status))
            raise Reply(204)

        match = re.fullmatch(r"/rest/raven/1.0/api/(testplan|testset)/([^/]+)/test", path)
        if match and method == "GET":
            status_name = "latestStatus" if match.group(1) == "testplan" else "status"
            tests = [jira.find(key) for key in jira.find(match.group(2), PLAN_TYPES[match.group(1)])["tests"]]
            raise Reply(200, [{"id": test["id"], "key": test["key"], status_name: test.get("latestStatus", "TODO")}
                              for test in tests])

        if path == "/rest/raven/1.0/import/execution" and method == "POST":
            runs = body["tests"]
            unknown = [run["testKey"] for run in runs if run["testKey"] not in jira.issues]
            if unknown:
                raise Reply(400, {"error": "Unknown tests: " + ", ".join(unknown)})
            info = body.get("info", {})
            execution = jira.add({"key": jira.next_key(), "runs": runs, "fields": {
                "issuetype": {"name": "Test Execution"}, "summary": info.get("summary", ""),
                "description": info.get("description", ""), "fixVersions": [], "status": {"name": "Open"}}})
            for run in runs:
                jira.issues[run["testKey"]]["latestStatus"] = run["status"]
            self.change("%s created: %s; runs %s" % (execution["key"], execution["fields"]["summary"],
                        ", ".join("%s=%s" % (run["testKey"], run["status"]) for run in runs)))
            raise Reply(200, {"testExecIssue": {"id": execution["id"], "key": execution["key"],
                              "self": "http://%s/rest/api/2/issue/%s" % (self.headers["Host"], execution["id"])}})

        match = re.fullmatch(r"/rest/raven/1.0/api/testplan/([^/]+)/testexecution", path)
        if match:
            plan = jira.find(match.group(1), "Test Plan")
            executions = plan.setdefault("testExecutions", [])
            if method == "GET":
                raise Reply(200, executions)
            if method == "POST":
                executions.extend(jira.find(key, "Test Execution")["key"] for key in body["add"])
                self.change("%s testExecutions %s" % (plan["key"], ", ".join(executions)))
                raise Reply(200, [])


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default="stubs/jira-data.json")
    args = parser.parse_args()
    with open(args.data) as data:
        Handler.jira = Jira(json.load(data))
    print("Jira/Xray stand-in on port %d" % args.port, flush=True)
    HTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
