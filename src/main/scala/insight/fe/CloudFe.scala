/*
 * Publishes the current node ids to the front end as a routes.conf file.
 */
package insight.fe

import java.nio.file.{Files, Paths}

import scala.collection.JavaConverters._

import com.twitter.logging.Logger

import insight.cloud.{Compilation, Environment}

// With no conf root (Author) there is no front end to reload.
class CloudFe(confRoot: String)(implicit env: Environment, log: Logger) {
  def reload(compilation: Compilation): Unit = if (confRoot.nonEmpty) {
    // Replaces the file with one sorted line per node, e.g. nodes b and a give "/graph/a" then
    // "/graph/b".
    Files.write(Paths.get(confRoot, "routes.conf"), compilation.nodes.keys.toSeq.sorted.map("/graph/" + _).asJava)
    log.info(s"$env: reloaded ${compilation.nodes.size} routes")
  }
}

object CloudFe {
  val ProductionConfRoot = "/etc/insight-fe"
  val DevConfRoot = System.getProperty("user.dir") + "/fe"
}
