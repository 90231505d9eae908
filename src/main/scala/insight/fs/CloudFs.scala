/*
 * File-backed storage: CloudFs writes node files under its root, MonoFs reads a flat node
 * directory, and AdminInterface keeps authors in one text file. Each node file lists linked ids,
 * which readNodes and readLinks turn into the id-to-links map.
 */
package insight.fs

import java.io.File
import java.nio.file.{Files, Paths}
import java.nio.file.StandardOpenOption.{APPEND, CREATE}
import java.util.UUID

import scala.collection.JavaConverters._

import com.twitter.logging.Logger

import insight.cloud._

class CloudFs(val root: String)(implicit env: Environment, admin: AdminInterface, log: Logger) {
  def authors: Authors = admin.authors

  def addAuthor(name: String): Author = {
    val author = admin.addAuthor(name)
    log.info(s"$env: added author $name")
    author
  }

  def nodes: Map[String, Seq[String]] = CloudFs.readNodes(root + "/nodes")

  def write(path: String, text: String): Unit = {
    val file = Paths.get(root, path)
    // Makes missing parent folders so a write to a new node path succeeds; the file itself is then
    // replaced whole.
    Files.createDirectories(file.getParent)
    Files.writeString(file, text)
    log.info(s"$env: wrote $path")
  }
}

object CloudFs {
  val test = TestCloudFs

  def create(root: String)(implicit env: Environment, admin: AdminInterface, log: Logger): Unit = {
    Files.createDirectories(Paths.get(root, "nodes"))
    log.info(s"$env: created $root")
  }

  // Each file in dir is a node named by the file.
  def readNodes(dir: String): Map[String, Seq[String]] =
    // listFiles gives null for a missing directory, which Option turns into an empty map;
    // subdirectories are skipped.
    Option(new File(dir).listFiles).toSeq.flatten.filter(_.isFile).map(f => f.getName -> readLinks(f)).toMap

  // One linked id a non-empty line; a missing file has none.
  def readLinks(file: File): Seq[String] =
    // Lines are trimmed and kept in order with duplicates, e.g. lines " b", "" and "c" give Seq(b,
    // c).
    if (!file.isFile) Nil else Files.readAllLines(file.toPath).asScala.map(_.trim).filter(_.nonEmpty)
}

object TestCloudFs {
  val DevDataRoot = System.getProperty("user.dir") + "/data/cloudfs"
  val AuthorDataRoot = System.getProperty("user.dir") + "/app/data/cloudfs"
}

class MonoFs(root: String) {
  /**
   * Unlike CloudFs, reads node files straight from root, not from a nodes subfolder.
   */
  def nodes: Map[String, Seq[String]] = CloudFs.readNodes(root)
}

object MonoFs {
  val DevDataRoot = System.getProperty("user.dir") + "/data/monofs"
  val AuthorDataRoot = System.getProperty("user.dir") + "/app/data/monofs"
}

// The author accounts, a line "token name" each.
class AdminInterface(root: String) {
  private val file = Paths.get(root, "authors")

  /**
   * Splits each line at its first space, so names may hold spaces; a line with no space is
   * dropped.
   */
  def authors: Authors = Authors(if (!Files.exists(file)) Nil else
    Files.readAllLines(file).asScala.map(_.split(" ", 2)).collect { case Array(token, name) => Author(name, token) })

  /**
   * Locked on this instance so concurrent appends do not interleave; the token is a random UUID.
   */
  def addAuthor(name: String): Author = synchronized {
    val author = Author(name, UUID.randomUUID.toString)
    Files.writeString(file, s"${author.token} $name\n", CREATE, APPEND)
    author
  }
}

object AdminInterface {
  def local(root: String) = new AdminInterface(root)
  def prod = new AdminInterface("/srv/cloudfs/admin")
}
