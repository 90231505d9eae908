/*
 * Sends a 301 to the same URI under https when X-Forwarded-Proto is exactly "http"; otherwise the
 * request is rejected.
 */
package insight.akkautils

import akka.http.scaladsl.model.StatusCodes.MovedPermanently
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.server.Directives._

object SslRedirect {
  val redirectInsecure: Route = (headerValueByName("X-Forwarded-Proto").filter(_ == "http") & extractUri) { (_, uri) =>
    redirect(uri.withScheme("https"), MovedPermanently)
  }
}
