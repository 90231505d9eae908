/*
 * GET /graph/<id> returns the node's links one a line, or rejects unknown ids.
 */
package insight.graph.server.http

import akka.http.scaladsl.server.Route
import akka.http.scaladsl.server.Directives._

import insight.graph.server.GraphServer

object GraphServerHttp {
  def routes(implicit server: GraphServer): Route = (get & path("graph" / Segment)) { id =>
    server.links(id).fold(reject)(links => complete(links.mkString("\n")))
  }
}
