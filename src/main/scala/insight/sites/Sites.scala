/*
 * Site pages and routes: SiteTemplates wraps bodies in a full HTML page, SiteViews and ErrorView
 * fill it, and Sites routes the landing page, form posts and static files. Views take templates
 * and cacheBreak from a CloudState; Sites reads author counts through getCompilation and reports
 * changes through its callbacks.
 */
package insight.sites

import akka.http.scaladsl.marshalling.{Marshaller, ToEntityMarshaller}
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.StatusCodes.{MovedPermanently, SeeOther}
import akka.http.scaladsl.model.headers.HttpCookie
import akka.http.scaladsl.server.{Directive1, RequestContext, Route}
import akka.http.scaladsl.server.Directives._

import insight.cloud._
import insight.cloud.CloudError.{Forbidden, UserError}
import insight.fs.CloudFs
import insight.lab.Lab

class SiteTemplates {
  /**
   * cacheBreak goes into the stylesheet URL as v, so a new value gives the stylesheet a new URL;
   * head items go before </head>.
   */
  def page(title: String, body: String, cacheBreak: String, head: List[String] = Nil): String =
    s"""<!DOCTYPE html><html><head><meta charset="utf-8"><title>$title</title>""" +
    s"""<link rel="stylesheet" href="/static/site.css?v=$cacheBreak">${head.mkString}</head><body>$body</body></html>"""

  def html(title: String, body: String, cacheBreak: String) =
    HttpEntity(ContentTypes.`text/html(UTF-8)`, page(title, body, cacheBreak))
}

class SiteViews(state: CloudState[SiteTemplates]) {
  /**
   * Group a gets one headline and every other group the second.
   */
  def landing(lab: Lab, authors: Int) = state.templates.html("Insight",
    (if (lab.group == "a") "<h1>Map what you know</h1>" else "<h1>Ideas, linked</h1>") + s"<p>$authors authors so far.</p>" +
    form("early-adopter", "Become an early adopter") + form("sign-up", "Sign up") +
    """<form method="post" action="/publish"><button>Publish</button></form>""",
    state.cacheBreak)

  def message(title: String, text: String) = state.templates.html(title, s"<h1>$title</h1><p>$text</p>", state.cacheBreak)

  private def form(action: String, label: String) =
    s"""<form method="post" action="/$action"><input name="email"><button>$label</button></form>"""
}

object SiteViews {
  def partial(state: CloudState[SiteTemplates]) = new SiteViews(state)
}

case class ErrorView(errorText: String, description: Option[String], showReloadScript: Boolean = false)(
    implicit state: CloudState[SiteTemplates], ctx: RequestContext) {
  /**
   * The request path is shown under the heading; with showReloadScript, a script reloading the
   * page after 10000 ms goes ahead of the given head items.
   */
  def render(head: List[String]): String = state.templates.page(errorText,
    s"<h1>$errorText</h1><p>${ctx.request.uri.path}</p>" + description.fold("")(d => s"<pre>$d</pre>"), state.cacheBreak,
    if (showReloadScript) "<script>setTimeout(function () { location.reload() }, 10000)</script>" :: head else head)
}

object ErrorView {
  implicit val marshaller: ToEntityMarshaller[ErrorView] = Marshaller.stringMarshaller(MediaTypes.`text/html`).compose(_.render(Nil))
}

object FaviconRedirect {
  val route: Route = path("favicon.ico") { redirect("/static/favicon.ico", MovedPermanently) }
}

object HostRedirects {
  val route: Route = (host("""www\.(.+)""".r) & extractUri) { (host, uri) => redirect(uri.withHost(host), MovedPermanently) }
}

object Landing {
  val Address = "landing@mail.example"

  def possiblyNotify(ctx: RequestContext, params: Map[String, String], sendEmail: (String, String, String, String) => Unit): Unit =
    // Mails only for the root path with a ref parameter; the full request URI is the last
    // argument.
    if (ctx.request.uri.path == Uri.Path./) params.get("ref").foreach { ref =>
      sendEmail(Address, Address, "Landing visit from " + ref, ctx.request.uri.toString)
    }
}

class Sites(views: SiteViews, extractAuthor: Directive1[Option[Author]], sendEmail: (String, String, String, String) => Unit) {
  private val email = Sites.requiredField("email", "No email given", "Give an email address.")

  /**
   * The author count is read from getCompilation on every landing request, so it follows the
   * latest recompile.
   */
  def route(fs: CloudFs, getCompilation: () => Compilation, onUpdate: () => Unit, refreshAuthors: () => Unit,
      writeEarlyAdopter: String => Unit)(implicit lab: Lab): Route =
    (get & pathSingleSlash) { complete(views.landing(lab, getCompilation().authors.all.size)) } ~
    post {
      (path("early-adopter") & email) { address =>
        // writeEarlyAdopter runs before the mail, so a send that throws comes after the address
        // was handed on.
        writeEarlyAdopter(address)
        sendEmail(Landing.Address, Landing.Address, "New early adopter", address)
        complete(views.message("Thank you", "We will write to you soon."))
      } ~
      (path("sign-up") & email) { address =>
        // The address becomes the author name and a new random token is issued.
        val author = fs.addAuthor(address)
        // refreshAuthors runs before the redirect, ahead of any request carrying the new cookie.
        refreshAuthors()
        // The 303 makes the browser follow with a GET to the landing page.
        setCookie(HttpCookie("AuthToken", author.token)) { redirect("/", SeeOther) }
      } ~
      (path("publish") & extractAuthor) { author =>
        // A request with no author throws here and onUpdate is never called.
        if (author.isEmpty) throw Forbidden(Some("Sign in to publish."))
        onUpdate()
        redirect("/", SeeOther)
      }
    } ~
    pathPrefix("static") { getFromResourceDirectory("static") }
}

object Sites {
  // A blank or missing field throws UserError(header, preMessage).
  def requiredField(name: String, header: String, preMessage: String): Directive1[String] =
    // Throwing instead of rejecting ends the request, so no ~ alternative is tried; "email=+"
    // decodes to a space and trims to empty.
    formField(name.optional).map(_.map(_.trim).filter(_.nonEmpty).getOrElse(throw UserError(header, preMessage)))
}
