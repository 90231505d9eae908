/*
 * Exposes files under the CloudFs root at /fs/<path>: GET serves one, PUT replaces it with the
 * request body, calls onUpdate and echoes the environment.
 */
package insight.fs.http

import akka.http.scaladsl.server.Route
import akka.http.scaladsl.server.Directives._

import insight.cloud.Environment
import insight.fs.CloudFs

object FsHttp {
  def routes(fs: CloudFs, env: Environment, onUpdate: () => Unit): Route = path("fs" / Remaining) { path =>
    get { getFromFile(fs.root + "/" + path) } ~
    (put & entity(as[String])) { text =>
      fs.write(path, text)
      onUpdate()
      complete(s"$env: wrote $path")
    }
  }
}
