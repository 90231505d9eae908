/*
 * Shared cloud types: environment names, error kinds, the author table and a Compilation snapshot
 * that Cloud rebuilds from CloudFs and publishes through one volatile field for concurrent
 * readers.
 */
package insight.cloud

import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.server.Directive0
import akka.http.scaladsl.server.Directives._

import insight.fs.CloudFs

sealed trait Environment

object Environment {
  case object Local extends Environment
  case object Author extends Environment
  case object Production extends Environment

  /**
   * Only the three lowercase names match; any other string throws MatchError.
   */
  def apply(name: String): Environment = name match {
    case "local" => Local
    case "author" => Author
    case "production" => Production
  }
}

case class CloudState[T](templates: T, cacheBreak: String)

object CloudError {
  case class UserError(header: String, preMessage: String) extends Exception(header)
  case class NotFound() extends Exception
  case class Forbidden(preMessage: Option[String]) extends Exception
}

object CloudCsp {
  val withHeaders: Directive0 = respondWithHeader(RawHeader("Content-Security-Policy", "default-src 'self'"))
}

case class Author(name: String, token: String)

case class Authors(all: Seq[Author]) {
  /**
   * Linear scan returning the first author with that exact token, or None.
   */
  def getByAuthToken(token: String): Option[Author] = all.find(_.token == token)
}

case class Compilation(authors: Authors, nodes: Map[String, Seq[String]])

class Cloud(fs: CloudFs) {
  /**
   * Starts empty; each recompile swaps in a whole new value, so readers see either the old or the
   * new snapshot, never a mix.
   */
  @volatile var liveCompilation = Compilation(Authors(Nil), Map())

  def recompileAll(): Unit = liveCompilation = Compilation(fs.authors, fs.nodes)

  /**
   * Rereads only the authors and keeps the current nodes.
   */
  def recompileAuthors(): Unit = liveCompilation = liveCompilation.copy(authors = fs.authors)
}
