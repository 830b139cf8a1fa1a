package com.dortano.offline.app

import com.dortano.core.camera.CameraConnection
import com.dortano.core.camera.CameraConnectionError
import com.dortano.core.camera.IPCameraSettings
import com.dortano.core.camera.IpCameraProperties
import com.dortano.core.model.AccountId
import com.dortano.core.model.CameraId
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.Change
import com.dortano.core.model.DisabledCameraId
import com.dortano.core.model.IpCameraId
import com.dortano.core.model.Picture
import com.dortano.offline.data.SyncResult
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.persistent.model.CameraSettingsEntity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PicturesAndCamerasTest {
    @TempDir
    lateinit var dir: File

    private fun photo(name: String, text: String = "jpeg bytes of $name") =
        File(dir, name).apply { writeText(text) }

    private fun StandInFixture.storedFile(account: Uuid, path: String) = File(dir, "storage/pictures/$account/$path")

    private fun picture(account: Uuid, entityId: Uuid, path: String, label: String, localPath: String? = null) =
        PictureEntity(AccountId(account), entityId, label, path, Clock.System.now(), localPath)

    @Test
    fun anExistingFileIsCachedAndQueuedAndAMissingOneIsRefused() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val vehicle = Uuid.random()
            val file = photo("front.jpg")

            val added = fx.graph.pictureRepository.addPicture(account, account, vehicle, "vehicles", "front", Path(file.path))

            assertEquals(file.path, added?.localPath)
            assertEquals(listOf(added), fx.graph.pictureRepository.getPictures(vehicle))
            val queued = fx.graph.changeRepository.observeChanges(account).first().single().payload
            assertEquals(Change.UploadPicture(vehicle, "vehicles", "front", file.path), queued)

            assertNull(fx.graph.pictureRepository.addPicture(account, account, vehicle, "vehicles", "back", Path(dir.path, "none.jpg")))
            assertEquals(1, fx.graph.changeRepository.observeChanges(account).first().size)
            assertEquals(listOf("front"), fx.graph.pictureRepository.getPictures(vehicle).map { it.label })
        }
    }

    @Test
    fun theQueuedUploadStoresTheFileRecordsItAndDropsTheLocalCopy() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val vehicle = Uuid.random()
            val file = photo("front.jpg")
            fx.graph.pictureRepository.addPicture(account, account, vehicle, "vehicles", "front", Path(file.path))

            val sender = launch(Dispatchers.IO) {
                launch { fx.graph.networkMonitor.monitorNetwork() }
                fx.graph.networkMonitor.markOnline()
                fx.graph.changeRepository.watchChanges(account, Uuid.random())
            }
            fx.graph.changeRepository.observeChanges(account).await { it.isEmpty() }
            sender.cancelAndJoin()

            assertEquals("jpeg bytes of front.jpg", fx.storedFile(account, "vehicles/$vehicle/front.jpg").readText())
            val row = fx.server.rows("picture").single { it["entity_id"]!!.jsonPrimitive.content == vehicle.toString() }
            assertEquals(
                listOf(account.toString(), vehicle.toString(), "vehicles", "front.jpg"),
                listOf("account_id", "entity_id", "entity_path", "filename").map { row[it]!!.jsonPrimitive.content },
            )
            assertFalse(file.exists())
            assertNull(fx.graph.pictureRepository.getPictures(vehicle).single().localPath)
        }
    }

    @Test
    fun pictureRecordsChangedOnTheServerArriveThroughTheirFeed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val ticket = Uuid.random()
            val row = fx.server.insert(
                "picture",
                JsonObject(
                    mapOf(
                        "account_id" to JsonPrimitive(account.toString()), "entity_id" to JsonPrimitive(ticket.toString()),
                        "entity_path" to JsonPrimitive("tickets"), "filename" to JsonPrimitive("customer_signature.jpg"),
                    ),
                ),
            )

            assertEquals(SyncResult.Success, fx.graph.pictureSync.syncAccount(account))

            val signature = fx.graph.pictureRepository.getPicture(ticket)
            assertEquals("customer_signature", signature?.label)
            assertNull(signature?.localPath)
            assertEquals(row["id"]!!.jsonPrimitive.content, fx.graph.cacheDatabase.getSyncEntity(account, "picture")?.lastId)
            assertTrue(fx.graph.feeds.contains(fx.graph.pictureSync))
        }
    }

    @Test
    fun aPictureResolvesToItsLocalFileElseItsCachedCopyElseADownload() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val vehicle = Uuid.random()
            val local = photo("side.jpg")
            val pictures = fx.graph.pictureRepository
            fun stored(label: String, localPath: String? = null) =
                Picture(AccountId(account), vehicle, label, "vehicles", Clock.System.now(), localPath)

            assertEquals(Path(local.path), pictures.resolvePicturePath(account, stored("side", local.path)))

            fx.storedFile(account, "vehicles/$vehicle/front.jpg").apply { parentFile.mkdirs(); writeText("server copy") }
            val downloaded = pictures.resolvePicturePath(account, stored("front", "/gone/front.jpg"))!!
            assertEquals(fx.graph.pictureCacheManager.resolve(account, "vehicles", vehicle, "front"), downloaded)
            assertEquals("server copy", File(downloaded.toString()).readText())

            fx.storedFile(account, "vehicles/$vehicle/front.jpg").delete()
            assertEquals(downloaded, pictures.resolvePicturePath(account, stored("front")))
            assertNull(pictures.resolvePicturePath(account, stored("back")))
        }
    }

    @Test
    fun aTicketsSignatureAndAVehiclesPicturesAreRead() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val ticket = Uuid.random()
            val vehicle = Uuid.random()
            val signature = picture(account, ticket, "tickets", "customer_signature")
            fx.graph.pictureDao.savePictures(
                listOf(
                    signature, picture(account, ticket, "tickets", "load"),
                    picture(account, vehicle, "vehicles", "rear"), picture(account, vehicle, "vehicles", "front"),
                ),
            )

            assertEquals(signature.label, fx.graph.pictureRepository.getPicture(ticket)?.label)
            assertNull(fx.graph.pictureRepository.getPicture(vehicle))
            assertEquals(listOf("front", "rear"), fx.graph.pictureRepository.getPictures(vehicle).map { it.label })
        }
    }

    @Test
    fun cacheFilesAreKeptPerSizeAndSmallerSizesOfThePictureArePruned() = StandInFixture(dir).use { fx ->
        val account = AccountId(Uuid.random())
        val vehicle = Uuid.random()
        val cache = fx.graph.pictureCacheManager
        val large = cache.getPicturePath(account, "vehicles", vehicle, "front", "640")
        val folder = File(large.toString()).parentFile.apply { mkdirs() }
        val names = listOf("front.jpg", "front-320.jpg", "front-640.jpg", "front-1280.jpg", "front-thumb.jpg", "back-100.jpg")
        names.forEach { File(folder, it).writeText(it) }

        cache.deleteCachedPictures(account, "vehicles", vehicle, "front", "640")

        assertEquals(File(fx.graph.appPaths.getCacheDirectory().toString(), "${account.uuid}/vehicles/$vehicle/front-640.jpg").path, large.toString())
        assertEquals(listOf("back-100.jpg", "front-1280.jpg", "front-640.jpg"), folder.list()!!.sorted())
    }

    @Test
    fun aCachePathThatWouldLeaveTheCacheFolderIsRefused() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = Uuid.random()
            val cache = fx.graph.pictureCacheManager
            val outside = File(dir, "outside").apply { mkdirs() }
            val cacheDir = File(fx.graph.appPaths.getCacheDirectory().toString(), "$account").apply { mkdirs() }
            Files.createSymbolicLink(File(cacheDir, "linked").toPath(), outside.toPath())

            assertFailsWith<IllegalArgumentException> { cache.getPicturePath(AccountId(account), "../..", Uuid.random(), "front", "640") }
            assertFailsWith<IllegalArgumentException> { cache.resolve(account, "vehicles", Uuid.random(), "../../../../front") }
            assertFailsWith<IllegalArgumentException> { cache.resolve(account, "linked", Uuid.random(), "front") }
            val escaping = Picture(AccountId(account), Uuid.random(), "../../../../../front", "vehicles", Clock.System.now(), null)
            assertFailsWith<IllegalArgumentException> { fx.graph.pictureRepository.resolvePicturePath(account, escaping) }
            assertTrue(cache.resolve(account, "vehicles", Uuid.random(), "front").toString().startsWith(cacheDir.path))
        }
    }

    private fun camera(name: String, serviceName: String?, snapshotUrl: String?, streamUrl: String?) =
        IPCameraSettings(IpCameraId(Uuid.random()), name, "_http._tcp", serviceName, snapshotUrl, streamUrl, "admin", "secret")

    @Test
    fun cameraSettingsAreSavedReadObservedAndDeleted() = StandInFixture(dir).use { fx ->
        runBlocking {
            val cameras = fx.graph.cameraRepository
            val gate = camera("Gate", "127.0.0.1:8080", "http://{address}/snapshot.jpg", "rtsp://{address}/live")
            val scale = camera("Scale", null, "http://127.0.0.1:8081/snapshot.jpg", null)
            cameras.saveCameraSettings(scale)
            cameras.saveCameraSettings(gate)

            assertEquals(gate, cameras.getCameraSettings(gate.id))
            assertEquals(scale, cameras.getCameraSettingsByName("Scale"))
            assertEquals(listOf(gate, scale), cameras.observeCameras().first())
            assertEquals(mapOf<CameraId?, String>(null to "Disabled", gate.id to "Gate", scale.id to "Scale"), cameras.observeCameraNames().first())

            cameras.deleteCameraSettings(gate.id)
            cameras.observeCameras().await { it == listOf(scale) }
            assertNull(cameras.getCameraSettings(gate.id))
        }
    }

    @Test
    fun connectingFillsTheCameraAddressIntoItsUrlsAndKeepsTheConnectionUntilRefreshed() = StandInFixture(dir).use { fx ->
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/snapshot.jpg") { it.sendResponseHeaders(200, 5); it.responseBody.use { out -> out.write("image".toByteArray()) } }
            start()
        }
        try {
            runBlocking {
                val port = server.address.port
                val cameras = fx.graph.cameraRepository
                val gate = camera("Gate", "127.0.0.1:$port", "http://{address}/snapshot.jpg", "rtsp://admin:secret@{ADDRESS}/live")
                cameras.saveCameraSettings(gate)

                val connection = assertIs<CameraConnection>(cameras.connectCamera(gate.id, refresh = false))

                assertEquals("http://127.0.0.1:$port/snapshot.jpg", connection.snapshotUrl)
                assertEquals("rtsp://admin:secret@127.0.0.1:$port/live", connection.streamUrl)
                assertEquals("image", URI(connection.snapshotUrl!!).toURL().readText())
                val found = IpCameraProperties("127.0.0.1:$port", "_http._tcp", "http://127.0.0.1:$port")
                assertEquals(listOf(found), cameras.observeCameraProperties().first())

                // Settings changed behind the repository's back: only a refresh sees them.
                fx.graph.cameraSettingsDao.upsert(
                    CameraSettingsEntity(gate.id, "Gate", null, "localhost:$port", null, null, "http://{address}/snapshot.jpg", null, null),
                )
                assertEquals(connection, cameras.connectCamera(gate.id, refresh = false))
                val refreshed = assertIs<CameraConnection>(cameras.connectCamera(gate.id, refresh = true))
                assertEquals(CameraConnection(null, "http://localhost:$port/snapshot.jpg", null, null), refreshed)

                assertIs<CameraConnectionError>(cameras.connectCamera(IpCameraId(Uuid.random()), refresh = false))
                fx.graph.cameraSettingsDao.upsert(CameraSettingsEntity(gate.id, "Gate", null, null, null, null, "http://{address}/x.jpg", null, null))
                assertIs<CameraConnectionError>(cameras.connectCamera(gate.id, refresh = true))
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun eachPurposeResolvesToTheCameraChosenForIt() = StandInFixture(dir).use { fx ->
        runBlocking {
            val gate = IpCameraId(Uuid.random())
            fx.graph.cameraChoices.choose(CameraPurpose("vehicle"), gate)

            assertEquals(gate, fx.graph.cameraRepository.resolveCameraId(CameraPurpose("vehicle")))
            assertEquals(DisabledCameraId, fx.graph.cameraRepository.resolveCameraId(CameraPurpose("customer")))
        }
    }
}
