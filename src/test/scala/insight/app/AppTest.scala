/*
 * End-to-end test that starts the app and drives it over HTTP on ports 8080 and 9090. Startup
 * first plants a bad MonoFS node to check that failed initialization is logged and leaves 9090
 * closed, then fixes it and starts again. Tests run in name order and share state: b2 builds on
 * node a from b1, y1 stops the mail process, and z1 shuts the app down.
 */
package insight.app

import java.io.{PipedInputStream, PipedOutputStream}
import java.net.{ConnectException, Socket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Paths}

import scala.util.Try

import org.junit._
import org.junit.Assert._
import org.junit.runners.MethodSorters

object AppTest {
  val stdin = new PipedOutputStream
  /**
   * Python process given the outbox file, which tests read for sent mail; y1 and stop both end it.
   */
  val ses = new ProcessBuilder("python3", "../stubs/ses.py", "outbox").inheritIO.start()

  /**
   * Retries up to 300 times 100 ms apart, about 30 s; a throwing check counts as false.
   */
  def await(ok: => Boolean) = assertTrue((1 to 300).exists { _ => Try(ok).getOrElse(false) || { Thread.sleep(100); false } })
  /**
   * Passes once connecting fails with ConnectException; a successful connect makes failed.get
   * throw, which await treats as false.
   */
  def closed(port: Int) = await(Try(new Socket("localhost", port)).failed.get.isInstanceOf[ConnectException])

  @BeforeClass def start(): Unit = {
    Files.createDirectories(Paths.get("data/monofs"))
    // Feeds System.in from the pipe that z1 writes to.
    System.setIn(new PipedInputStream(stdin))
    // Waits until port 8025 accepts connections before the app starts.
    await(new Socket("localhost", 8025).isConnected)
    // A one-byte node file the test expects to make initialization fail.
    Files.write(Paths.get("data/monofs/a"), Array(0xe9.toByte))
    Files.deleteIfExists(Paths.get("log/graph-server.log"))
    App.main(Array())
    await(read("log/graph-server.log").contains("Graph server failed to initialize"))
    closed(9090)
    // A readable node a with link m, which b1 later expects first in a's links.
    Files.writeString(Paths.get("data/monofs/a"), "m")
    App.main(Array())
    await(send("/").statusCode == 200)
  }

  @AfterClass def stop(): Unit = ses.destroy()

  def send(path: String, form: String = null, headers: Seq[String] = Nil, port: Int = 8080, method: String = "POST") = {
    val request = HttpRequest.newBuilder(URI.create(s"http://localhost:$port$path"))
    // headers is a flat name, value list taken in pairs.
    headers.grouped(2).foreach(h => request.header(h(0), h(1)))
    // A non-null form sends a body with the given method, POST by default; without one the request
    // is a GET.
    if (form != null) request.method(method, HttpRequest.BodyPublishers.ofString(form)).header("Content-Type", "application/x-www-form-urlencoded")
    HttpClient.newHttpClient.send(request.build, HttpResponse.BodyHandlers.ofString)
  }

  def has(response: HttpResponse[String], text: String) = assertTrue(response.body, response.body.contains(text))
  def header(response: HttpResponse[String], name: String) = response.headers.firstValue(name).get
  /**
   * Takes the first name=value match across all Set-Cookie values and fails if there is none.
   */
  def cookie(response: HttpResponse[String], name: String) = s"$name=([\\w-]+)".r.findFirstMatchIn(response.headers.allValues("Set-Cookie").toString).get.group(1)
  /**
   * Signs up and returns a Cookie header pair carrying the new auth token.
   */
  def signIn() = Seq("Cookie", "AuthToken=" + cookie(send("/sign-up", "email=ann%40example.test"), "AuthToken"))
  def read(file: String) = Files.readString(Paths.get(file))
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppTest {
  import AppTest._

  @Test def a1Landing(): Unit = {
    val a = send("/?lab=a")
    assertEquals("default-src 'self'", header(a, "Content-Security-Policy"))
    has(a, "authors so far")
    assertEquals("a", cookie(a, "Lab"))
    val b = send("/?lab=b").body
    assertNotEquals(a.body, b)
    // A lab value other than a or b falls back to the cookie group.
    assertEquals(b, send("/?lab=c", headers = Seq("Cookie", "Lab=b")).body)
  }

  @Test def a2EarlyAdopter(): Unit = {
    has(send("/early-adopter", "email=ann%40example.test"), "Thank you")
    assertTrue(read("outbox").contains("Subject: New early adopter\n\nann@example.test"))
    has(send("/early-adopter", "email=+"), "No email given")
  }

  @Test def a3SignUpAndPublish(): Unit = {
    has(send("/publish", ""), "403 - Access Denied")
    Files.deleteIfExists(Paths.get("fe/routes.conf"))
    assertEquals(303, send("/publish", "", signIn()).statusCode)
    assertTrue(Files.exists(Paths.get("fe/routes.conf")))
  }

  @Test def b1GraphPages(): Unit = {
    // Writes cloud node a with a duplicate b that the merged output later drops.
    assertEquals("Local: wrote nodes/a", send("/fs/nodes/a", "b\nc\nb", port = 9090, method = "PUT").body)
    assertEquals("b\nc\nb", send("/fs/nodes/a", port = 9090).body)
    assertEquals(404, send("/fs/nodes/none", port = 9090).statusCode)
    assertTrue(read("fe/routes.conf").contains("/graph/a\n"))
    has(send("/graph/a"), """<a href="/graph/c">""")
    assertEquals("""{"id":"a","links":["m","b","c"]}""", send("/graph/a/json").body)
    assertEquals("m\nb\nc", send("/graph/a", port = 9090).body)
    assertEquals(404, send("/graph/none", port = 9090).statusCode)
    has(send("/graph/none"), "404 - Not Found")
  }

  @Test def b2SubmitLink(): Unit = {
    val author = signIn()
    has(send("/graph/a", headers = author), "<form")
    assertEquals("/graph/a", header(send("/graph/a", "link=d", author), "Location"))
    has(send("/graph/a"), """<a href="/graph/d">""")
    assertTrue(read("data/cloudfs/nodes/a").endsWith("\nd"))
    has(send("/graph/a", "link=", author), "No link given")
    has(send("/graph/a", "link=e"), "403 - Access Denied")
    assertTrue(read("log/graph-server.log").contains("ann@example.test linked a to d"))
    assertTrue(read("log/graph-client.log").contains("Client for a visitor"))
  }

  @Test def c1Redirects(): Unit = {
    assertEquals("/static/favicon.ico", header(send("/favicon.ico"), "Location"))
    assertEquals(200, send("/static/favicon.ico").statusCode)
    assertEquals("https://localhost:8080/x?y", header(send("/x?y", headers = Seq("X-Forwarded-Proto", "http")), "Location"))
  }

  @Test def c2RefNotice(): Unit = {
    send("/?ref=news")
    assertTrue(read("outbox").contains("Subject: Landing visit from news\n\nhttp://localhost:8080/?ref=news"))
  }

  @Test def c3NotFound(): Unit = {
    val missing = send("/no/such/page")
    assertEquals(404, missing.statusCode)
    has(missing, "404 - Not Found</h1><p>/no/such/page")
  }

  @Test def y1Failure(): Unit = {
    // With the mail process gone, the ref notice fails and a 500 error page carrying the reload
    // script is expected.
    ses.destroy()
    ses.waitFor()
    val failed = send("/?ref=down")
    assertEquals(500, failed.statusCode)
    has(failed, "SdkClientException")
    has(failed, "location.reload")
  }

  @Test def z1ReturnStops(): Unit = {
    // One line on the piped standard input is expected to close both ports.
    stdin.write('\n')
    stdin.flush()
    Seq(8080, 9090).foreach(closed)
  }
}
