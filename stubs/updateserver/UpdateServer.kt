/*
 * Stand-in for CoopCursors' update server, which can't be had: serves over HTTP on this machine the
 * files of one folder, i.e. manifest.json and the package it names, for the self-updater
 * (system property coopcursors.update.url=http://localhost:<port>).
 *
 * manifest.json: {"version": "0.0.8", "packageName": "<file in the folder>", "signature": "<base64 Ed25519 signature of that file>"}
 */
@file:JvmName("UpdateServer")

package updateserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

/**
 * Starts serving the files of [folder] on [port] of the loopback address (0: any free port).
 */
fun startUpdateServer(port: Int, folder: Path): HttpServer {
    val root = folder.toAbsolutePath().normalize()
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange ->
        exchange.use {
            val file = root.resolve(exchange.requestURI.path.removePrefix("/")).normalize()
            println("${exchange.requestMethod} ${exchange.requestURI}")
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, Files.size(file))
                Files.newInputStream(file).use { it.transferTo(exchange.responseBody) }
            }
        }
    }
    server.start()
    return server
}

/**
 * Arguments: port, folder.
 */
fun main(args: Array<String>) {
    val server = startUpdateServer(args[0].toInt(), Path.of(args[1]))
    println("Update server serving ${Path.of(args[1]).toAbsolutePath()} on http://localhost:${server.address.port}")
}
