/*
 * Answers link lookups by merging MonoFS nodes, loaded once at initialize, with the Cloud's live
 * compilation, and appends submitted links to node files.
 */
package insight.graph.server

import java.io.File

import scala.concurrent.{ExecutionContext, Future}

import com.twitter.logging.Logger

import insight.cloud.{Author, Cloud}
import insight.fs.{CloudFs, MonoFs}

case class GraphServer(mono: MonoFs, fs: CloudFs)(log: Logger, compile: Boolean) {
  val cloud = new Cloud(fs)
  @volatile private var monoNodes = Map[String, Seq[String]]()

  def initialize(implicit ec: ExecutionContext): Future[Unit] = Future {
    monoNodes = mono.nodes
    if (compile) cloud.recompileAll()
    log.info(s"Initialized with ${monoNodes.size} MonoFS nodes")
  }

  def links(id: String): Option[Seq[String]] = {
    val found = Seq(monoNodes, cloud.liveCompilation.nodes).flatMap(_.get(id))
    // Mono links come first, then duplicates drop: mono a→m and cloud a→b,c,b give m,b,c; None
    // only when neither source has the id.
    if (found.isEmpty) None else Some(found.flatten.distinct)
  }

  /**
   * Synchronized so concurrent read-append-write cycles cannot drop a link; recompileAll makes the
   * new link visible to links.
   */
  def submit(author: Author, id: String, link: String): Unit = synchronized {
    val path = "nodes/" + id
    fs.write(path, (CloudFs.readLinks(new File(fs.root, path)) :+ link).mkString("\n"))
    cloud.recompileAll()
    log.info(s"${author.name} linked $id to $link")
  }
}
