/*
 * Builds a GraphClient per request, logging the author name or "a visitor"; reads pass straight to
 * the server.
 */
package insight.graph.client

import com.twitter.logging.Logger

import insight.cloud.Author
import insight.cloud.CloudError.Forbidden
import insight.graph.server.GraphServer

class GraphClientFactory(log: Logger) {
  def apply(server: GraphServer, author: Option[Author]): GraphClient = {
    log.info("Client for " + author.fold("a visitor")(_.name))
    new GraphClient(server, author)
  }
}

class GraphClient(server: GraphServer, author: Option[Author]) {
  def links(id: String): Option[Seq[String]] = server.links(id)

  def submit(id: String, link: String): Unit =
    // Visitors may read, but any submit throws Forbidden before the server is touched.
    server.submit(author.getOrElse(throw Forbidden(Some("Sign in to add links."))), id, link)
}
