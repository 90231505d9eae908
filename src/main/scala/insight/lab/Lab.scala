/*
 * Chooses the A/B group: a lab parameter of a or b wins, then the Lab cookie, else a coin flip;
 * the cookie is set again on every response.
 */
package insight.lab

import scala.util.Random

import akka.http.scaladsl.model.headers.HttpCookie
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.server.Directives._

case class Lab(group: String)

object Lab {
  def assign(params: Map[String, String])(inner: Lab => Route): Route = optionalCookie("Lab") { cookie =>
    val group = params.get("lab").filter(Set("a", "b")).orElse(cookie.map(_.value)).getOrElse(if (Random.nextBoolean()) "a" else "b")
    setCookie(HttpCookie("Lab", group)) { inner(Lab(group)) }
  }
}
