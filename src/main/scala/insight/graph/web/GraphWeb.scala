/*
 * Renders graph nodes as HTML or JSON and takes link submissions from signed-in authors, going
 * through a per-request GraphClient.
 */
package insight.graph.web

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import akka.http.scaladsl.model.StatusCodes.SeeOther
import akka.http.scaladsl.server.{Directive1, Route}
import akka.http.scaladsl.server.Directives._

import insight.cloud.{Author, CloudState}
import insight.graph.client.GraphClientFactory
import insight.graph.server.GraphServer
import insight.graph.web.json.GraphWebJson
import insight.sites.{SiteTemplates, Sites}

class GraphWebTemplates extends SiteTemplates

class GraphWebViews(state: CloudState[GraphWebTemplates]) {
  /**
   * Each link becomes an anchor to its own node page; the add-link form appears only when
   * signedIn.
   */
  def node(id: String, links: Seq[String], signedIn: Boolean) = state.templates.html(id,
    s"<h1>$id</h1><ul>" + links.map(l => s"""<li><a href="/graph/$l">$l</a></li>""").mkString + "</ul>" +
    (if (signedIn) s"""<form method="post" action="/graph/$id"><input name="link"><button>Add link</button></form>""" else ""),
    state.cacheBreak)
}

object GraphWebViews {
  def partial(state: CloudState[GraphWebTemplates]) = new GraphWebViews(state)
}

class GraphWeb(extractAuthor: Directive1[Option[Author]], server: GraphServer, clients: GraphClientFactory,
    views: GraphWebViews, json: GraphWebJson, onSubmit: () => Unit) {
  /**
   * The author is extracted once and shared by the GET and POST branches.
   */
  val route: Route = (pathPrefix("graph" / Segment) & extractAuthor) { (id, author) =>
    val client = clients(server, author)
    get {
      // Links are fetched before subpath matching, so an unknown id rejects both the page and
      // /json.
      client.links(id).fold[Route](reject) { links =>
        pathEnd { complete(views.node(id, links, author.isDefined)) } ~
        path("json") { complete(json.node(id, links)) }
      }
    } ~
    (post & pathEnd & Sites.requiredField("link", "No link given", "Give the id of the node to link to.")) { link =>
      // Throws Forbidden for visitors; onSubmit and the 303 back to the node page follow only a
      // successful submit.
      client.submit(id, link)
      onSubmit()
      redirect("/graph/" + id, SeeOther)
    }
  }
}
