/*
 * Renders a node as a JSON object holding its id and its link list.
 */
package insight.graph.web.json

import spray.json._
import DefaultJsonProtocol._

class GraphWebJson {
  def node(id: String, links: Seq[String]): JsValue = JsObject("id" -> JsString(id), "links" -> links.toJson)
}

object GraphWebJson {
  def partial = new GraphWebJson
}
