/*
 * Starts the web service. It loads configuration, writes an optional pid file, picks log and data
 * directories for the environment, and builds the file stores, front end, graph server and graph
 * client. It then assembles the public and internal HTTP routes. Most values are handed on as
 * implicits, so definition order matters: the file stores must exist before GraphServer, and
 * extractAuthor and sendEmail before Sites. Route callbacks (onUpdate, refreshAuthors, onSubmit)
 * let requests trigger graph recompilation and front-end reload.
 */
package insight.app

import java.io._
import java.lang.management.ManagementFactory
import java.nio.file.{Files, Paths}

import scala.io.StdIn

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer

import spray.json._
import akka.http.scaladsl._
import model._
import server._
import StatusCodes._
import server.Directives._

import com.amazonaws.regions.Regions
import com.amazonaws.services.simpleemail._
import com.amazonaws.services.simpleemail.model._

import com.twitter.logging.{LoggerFactory, Policy}
import com.typesafe.config.ConfigFactory

import insight.akkautils._
import insight.cloud._
import insight.graph.client.GraphClientFactory
import insight.graph.server.GraphServer
import insight.graph.server.http.GraphServerHttp
import insight.graph.web._
import insight.graph.web.json.GraphWebJson

import insight.fe.CloudFe

import SslRedirect._

import insight.{sites => s, graph, fs}

object App {

  /**
   * Arguments are positional. Outside Production, exactly one argument overrides the CloudFS path,
   * and exactly three arguments make the third the MonoFS path. Any other count keeps the defaults
   * for the environment.
   */
  def main(args: Array[String]): Unit = {
    implicit val system = ActorSystem("system")
    implicit val executionContext = system.dispatcher
    implicit val materializer = ActorMaterializer()

    val config = ConfigFactory.load()
    println("TIMEOUT: " + config.getDuration("akka.http.server.request-timeout"))

    if (config.hasPath("pidfile")) {
      val pidOut = new PrintWriter(new File(config.getString("pidfile")))
      // The runtime name has the form pid@host, so the text before the first '@' is the process
      // id. For example, "4312@box" writes "4312".
      pidOut.write(ManagementFactory.getRuntimeMXBean().getName().split('@').head)
      pidOut.close()
    }

    // This version string comes from the separate "static" config resource and is given to both
    // CloudState instances below.
    val staticContentCacheBreak = ConfigFactory.load("static").getString("version")

    implicit val env: Environment = Environment(config.getString("app.environment"))

    println(f"Loaded env... $env")
    println("Static Content Version: " + staticContentCacheBreak)

    // Production logs to a fixed system directory, while the other environments log under the
    // working directory. Every logger below writes a daily-rolled file here.
    val logRoot = env match {
      case Environment.Production => "/var/log/insight-app"
      case Environment.Author => System.getProperty("user.dir") + "/app/log"
      case _ => System.getProperty("user.dir") + "/log"
    }
    val cloudFsLoggerFactory = LoggerFactory(
      node = "cloudfs",
      level = Some(com.twitter.logging.Level.INFO),
      handlers = List(com.twitter.logging.FileHandler(
        filename = Paths.get(logRoot, "cloudfs.log").toString,
        rollPolicy = Policy.Daily
      ))
    )
    val cloudfsLogger = cloudFsLoggerFactory()

    // Cases are tried in order, so Production ignores any argument. In other environments a single
    // argument beats the environment defaults.
    val cloudFsPath = (env, args) match {
      case (Environment.Production, _) => "/srv/cloudfs/v1"
      case (_, Array(path)) => path
      case (Environment.Author, _) => fs.TestCloudFs.AuthorDataRoot
      case (_, _) => fs.CloudFs.test.DevDataRoot
    }

    // The admin interface follows the environment only and ignores the arguments.
    val cloudFsAdminIface: fs.AdminInterface = env match {
      case Environment.Local => fs.AdminInterface.local(fs.TestCloudFs.DevDataRoot)
      case Environment.Author => fs.AdminInterface.local(fs.TestCloudFs.AuthorDataRoot)
      case Environment.Production => fs.AdminInterface.prod
    }

    // A missing local or author store is created before the CloudFs instance below opens it. An
    // existing directory is left untouched.
    if (env == Environment.Local && !Files.exists(Paths.get(fs.CloudFs.test.DevDataRoot))) {
      println("Dev database does not exist. Creating at: %s".format(fs.CloudFs.test.DevDataRoot))
      fs.CloudFs.create(fs.CloudFs.test.DevDataRoot)(env, cloudFsAdminIface, cloudfsLogger)
    } else if (env == Environment.Author && !Files.exists(Paths.get(fs.CloudFs.test.AuthorDataRoot))) {
      println("Dev database does not exist. Creating at: %s".format(fs.CloudFs.test.AuthorDataRoot))
      fs.CloudFs.create(fs.CloudFs.test.AuthorDataRoot)(env, cloudFsAdminIface, cloudfsLogger)
    }

    // Implicit, so later constructors such as CloudFe and GraphServer can pick it up without
    // passing it explicitly.
    implicit val cloudFsV1: fs.CloudFs = new fs.CloudFs(cloudFsPath)(env, cloudFsAdminIface, cloudfsLogger)

    println("CloudFS Path: %s".format(cloudFsPath))

    val monoFsPath = (env, args) match {
      case (Environment.Production, _) => "/srv/monofs/v1/database"
      case (_, Array(_, _, path)) => path
      case (Environment.Author, _) => fs.MonoFs.AuthorDataRoot
      case (_, _) => fs.MonoFs.DevDataRoot
    }

    val monoFsV1 = new fs.MonoFs(monoFsPath)

    val frontEndLoggerFactory = LoggerFactory(
      node = "cloudfe",
      level = Some(com.twitter.logging.Level.INFO),
      handlers = List(com.twitter.logging.FileHandler(
        filename = Paths.get(logRoot, "cloudfe.log").toString,
        rollPolicy = Policy.Daily
      ))
    )
    val frontEndLogger = frontEndLoggerFactory()

    // Author gets an empty conf root.
    val cloudFeConfRoot = env match {
      case Environment.Production => CloudFe.ProductionConfRoot
      case Environment.Local => CloudFe.DevConfRoot
      case Environment.Author => ""
    }

    // mkdir creates only the last path segment, so the parent of the dev conf root must already
    // exist.
    if (env == Environment.Local) {
      val confDir = new File(cloudFeConfRoot)
      if (!confDir.isDirectory()) {
        confDir.mkdir()
      }
    }

    implicit val frontEnd = new CloudFe(cloudFeConfRoot)(env, frontEndLogger)

    // -- Graph Server Init --------------------------------------------------------------------

    val graphServerLoggerFactory = LoggerFactory(
      node = "graph-server",
      level = Some(com.twitter.logging.Level.INFO),
      handlers = List(com.twitter.logging.FileHandler(
        filename = Paths.get(logRoot, "graph-server.log").toString,
        rollPolicy = Policy.Daily
      ))
    )
    val graphClientLoggerFactory = LoggerFactory(
      node = "graph-client",
      level = Some(com.twitter.logging.Level.INFO),
      handlers = List(com.twitter.logging.FileHandler(
        filename = Paths.get(logRoot, "graph-client.log").toString,
        rollPolicy = Policy.Daily
      ))
    )

    val graphServerLogger = graphServerLoggerFactory()
    val graphClientLogger = graphClientLoggerFactory()

    // initialize yields a future that gates the public binding below.
    implicit val graphServer = GraphServer(monoFsV1, cloudFsV1)(graphServerLogger, true)
    val graphServerOnline = graphServer.initialize

    implicit val graphClientFactory = new GraphClientFactory(graphClientLogger)
    // -----------------------------------------------------------------------------------------

    val extractAuthor = optionalCookie("AuthToken") map { cookie =>
      // The result is None when the cookie is absent or when its token matches no author in the
      // live compilation.
      cookie flatMap { t => graphServer.cloud.liveCompilation.authors.getByAuthToken(t.value) }
    }

    val emailClient = AmazonSimpleEmailServiceClientBuilder.standard().withRegion(Regions.US_EAST_1).build()
    val ExceptionAddress = "exceptions@mail.example"

    // Sends a plain-text UTF-8 email through SES. The client call runs on the calling thread, and
    // its response is discarded.
    val sendEmail = (from: String, to: String, subject: String, body: String) => {
      val dest = new Destination().withToAddresses(to)
      val bod = new Body().withText(new Content().withCharset("UTF-8").withData(body))
      val sub = new Content().withCharset("UTF-8").withData(subject)
      val msg = new Message().withBody(bod).withSubject(sub)
      val req = new SendEmailRequest().withDestination(dest).withMessage(msg).withSource(from)
      emailClient.sendEmail(req)
      ()
    }

    implicit val siteTemplates = new s.SiteTemplates
    implicit val siteViewState = new CloudState[s.SiteTemplates](siteTemplates, staticContentCacheBreak)
    val siteViews = s.SiteViews.partial(siteViewState)
    implicit val sites = new s.Sites(siteViews, extractAuthor, sendEmail)

    // Reloads the front end from the current live compilation without recompiling, unlike
    // onUpdate.
    val onSubmit = () => { frontEnd.reload(graphServer.cloud.liveCompilation) }

    implicit val graphWebTemplates = new graph.web.GraphWebTemplates
    implicit val graphWebState = new CloudState[graph.web.GraphWebTemplates](graphWebTemplates, staticContentCacheBreak)
    implicit val graphWebViews = graph.web.GraphWebViews.partial(graphWebState)
    implicit val graphWebJson = GraphWebJson.partial
    implicit val graphWeb = new GraphWeb(extractAuthor, graphServer, graphClientFactory, graphWebViews, graphWebJson, onSubmit)

    // Maps errors to pages. NotFound and Forbidden give explicit 404 and 403 responses, while
    // UserError is completed through the error view's own marshalling. Anything else is printed,
    // emailed in Production, and answered with a 500 page.
    def handler(implicit ctx: RequestContext) = ExceptionHandler {
      case e: CloudError.UserError => {
        complete(s.ErrorView(e.header, Some(e.preMessage)))
      }
      case e: CloudError.NotFound => {
        complete(HttpResponse(
          NotFound,
          entity = HttpEntity(ContentTypes.`text/html(UTF-8)`, s.ErrorView("404 - Not Found", None).render(Nil))
        ))
      }
      case e: CloudError.Forbidden => {
        complete(HttpResponse(
          Forbidden,
          entity = HttpEntity(ContentTypes.`text/html(UTF-8)`, s.ErrorView("403 - Access Denied", e.preMessage).render(Nil))
        ))
      }
      case e => {
        val strWriter = new StringWriter()
        val prWriter = new PrintWriter(strWriter)
        // The full stack trace is captured as text so it can be emailed, logged to stdout and,
        // outside Production, shown in the page.
        e.printStackTrace(prWriter)

        val pre = strWriter.toString

        if (env == Environment.Production) {
          sendEmail(ExceptionAddress, ExceptionAddress, "Production Exception!", pre)
        }

        println(pre)

        complete(HttpResponse(
          InternalServerError,
          entity = HttpEntity(
            ContentTypes.`text/html(UTF-8)`,
            s.ErrorView(
              "500 - Internal Server Error",
              if (env == Environment.Production) None else Some(pre),
              showReloadScript = true
            ).render(Nil)
          )
        ))
      }
    }

    // Recompiles everything before reloading the front end, so the reload sees the new
    // compilation.
    val onUpdate = () => {
      graphServer.cloud.recompileAll()
      frontEnd.reload(graphServer.cloud.liveCompilation)
    }

    val refreshAuthors = () => {
      graphServer.cloud.recompileAuthors()
    }

    // Evaluated on each call, so routes always read the current live compilation rather than a
    // startup snapshot.
    val getCompilation = () => { graphServer.cloud.liveCompilation }

    val writeEarlyAdopter = (email: String) => {
      // Nop
    }

    val publicRoutes =
      (extractRequestContext) { ctx =>
        handleExceptions(handler(ctx)) {
          // Alternatives are tried in order and each rejection falls through to the next. Favicon
          // and redirect handling therefore run before any site or graph route.
          s.FaviconRedirect.route ~
          redirectInsecure ~
          s.HostRedirects.route ~
          CloudCsp.withHeaders {
            parameterMap { params =>
              insight.lab.Lab.assign(params) { implicit lab =>
                // Runs as a side effect each time this inner route is evaluated, before sites or
                // graph routes are tried.
                s.Landing.possiblyNotify(ctx, params, sendEmail)
                // The final complete is the catch-all, so any path that both sites and graphWeb
                // reject gets a 404 error page.
                sites.route(cloudFsV1, getCompilation, onUpdate, refreshAuthors, writeEarlyAdopter) ~
                graphWeb.route ~
                complete(HttpResponse(
                  NotFound,
                  entity = HttpEntity(
                    ContentTypes.`text/html(UTF-8)`,
                    new s.ErrorView(
                      errorText = "404 - Not Found",
                      description = None
                    )(siteViewState, ctx).render(Nil)
                  )
                ))
              }
            }
          }
        }
      }

    // These file-store and graph-server endpoints are bound only to localhost on a fixed port, so
    // they are not served on the public interface.
    val internalRoutes = {
      fs.http.FsHttp.routes(cloudFsV1, env, onUpdate) ~
      GraphServerHttp.routes
    }

    val publicIface = config.getString("http.interface")
    val publicPort = config.getInt("http.port")

    val internalIface = "localhost"
    val internalPort = 9090

    val internalHttpOnline = Http().bindAndHandle(internalRoutes, internalIface, internalPort)
    // Only success is reported; a failed internal bind prints nothing here.
    internalHttpOnline.onSuccess { case _ => println("Internal HTTP Interface Online!") }

    // The public interface binds only once the graph server has finished initializing, so no
    // public request reaches an uninitialized graph. The internal interface above is bound
    // straight away and does not wait.
    graphServerOnline.map { _ =>
      val frontEndHttpOnline = Http().bindAndHandle(publicRoutes, publicIface, publicPort)
      frontEndHttpOnline.onSuccess { case _ => println("Front End HTTP Interface Online!") }

      println(s"Server online at http://$publicIface:$publicPort/")

      // Only Local blocks for console input. After RETURN it unbinds the public interface, then
      // the internal one, then terminates the actor system.
      if (env == Environment.Local) {
        println("Press RETURN to stop...")
        StdIn.readLine()
        frontEndHttpOnline.flatMap(_.unbind())
          .onComplete(_ => internalHttpOnline.flatMap(_.unbind())
            .onComplete(_ => system.terminate()))
      }
    }
    // Without an initialized graph server the public interface never binds, so the failure is
    // logged and the service stops.
    graphServerOnline.onFailure { case e =>
      // The error goes to the graph-server log file, not stdout.
      graphServerLogger.error(e, "Graph server failed to initialize")
      system.terminate()
    }
  }
}
