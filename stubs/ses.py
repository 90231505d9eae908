# SES stand-in: an https server on localhost:8025 (self-signed) that takes the SDK's SendEmail
# calls and appends each mail to the file named by the first argument.
import http.server, ssl, subprocess, sys, tempfile, urllib.parse, uuid

d = tempfile.mkdtemp()
subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-subj', '/CN=localhost',
                '-keyout', d + '/key', '-out', d + '/cert'], check=True, capture_output=True)


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers['Content-Length'])).decode())
        with open(sys.argv[1], 'a') as out:
            out.write('From: %s\nTo: %s\nSubject: %s\n\n%s\n\n' % tuple(form.get(k, [''])[0] for k in (
                'Source', 'Destination.ToAddresses.member.1', 'Message.Subject.Data', 'Message.Body.Text.Data')))
        body = b'<SendEmailResponse><SendEmailResult><MessageId>%s</MessageId></SendEmailResult></SendEmailResponse>'
        self.send_response(200)
        self.end_headers()
        self.wfile.write(body % str(uuid.uuid4()).encode())


server = http.server.HTTPServer(('localhost', 8025), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(d + '/cert', d + '/key')
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
