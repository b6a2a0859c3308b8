package com.ixvano

import com.ixvano.android.photocollection.function.cloud.model.GetMemory
import com.ixvano.android.photocollection.function.cloud.model.HttpError
import com.ixvano.android.photocollection.function.cloud.model.Upload
import com.ixvano.android.photocollection.function.cloud.model.UploadComplete
import com.ixvano.android.photocollection.function.file.model.GetVersionInfo
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.awaitResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/** The cloud photo server's API. Each call carries the user's token. */
interface CloudService {
    @POST("cloud/logout")
    fun logout(): Call<ResponseBody>

    /** Today's memory: the photo that the server picks for the day. */
    @POST("cloud/getMemory")
    fun getMemory(): Call<GetMemory.Response>

    /** Starts an upload: a temporary file id and the URL to PUT the file's bytes to. */
    @POST("cloud/upload")
    fun upload(@Body request: Upload.Request): Call<Upload.Response>

    @PUT
    fun put(@Url url: String, @Body bytes: RequestBody): Call<ResponseBody>

    /** Ends an upload whose bytes are in place: the file's id. */
    @POST("cloud/uploadComplete")
    fun uploadComplete(@Body request: UploadComplete.Request): Call<UploadComplete.Response>
}

/** The app's file server. */
interface FileService {
    /** The app's version info, with the version code below which the app must be updated. */
    @GET("version_info.json")
    fun getVersionInfo(): Call<GetVersionInfo.Response>
}

object ApiClient {
    fun fileService(): FileService = ComponentFactory.retrofit(WebEndpoint.FILE).create(FileService::class.java)

    /** A client for the cloud server at its current base URL, with the stored user token. */
    fun service(): CloudService {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + AppPreferences().userToken.get()).build())
        }.build()
        return ComponentFactory.retrofit(WebEndpoint.CLOUD).newBuilder().client(client).build().create(CloudService::class.java)
    }
}

/** The call's body, or its failure: the server's [HttpError] for the response's code, or the exception that stopped it. */
suspend fun <T : Any> awaitResult(call: Call<T>): Result<T> = runCatching { call.awaitResponse() }.mapCatching { response ->
    if (response.isSuccessful) response.body() ?: throw HttpException(response) else throw httpError(response.code())
}

/** An error the app reports to the user. */
interface AppError

/** The cloud server's error for [code]: the known ones, or an undefined one that keeps the code. */
fun httpError(code: Int): HttpError = listOf<HttpError?>(
    HttpError.AccountStatusException.INSTANCE, HttpError.DuplicateEntryException.INSTANCE, HttpError.FileNotFoundException.INSTANCE,
    HttpError.FileSizeMismatchException.INSTANCE, HttpError.FileStatusException.INSTANCE, HttpError.HttpNotFoundException.INSTANCE,
    HttpError.InternalServerErrorException.INSTANCE, HttpError.InvalidRequestException.INSTANCE, HttpError.InvalidRevisionException.INSTANCE,
    HttpError.MoveTargetException.INSTANCE, HttpError.OverTagLimitCountException.INSTANCE, HttpError.ServiceNotAvailableException.INSTANCE,
    HttpError.SizeCheckException.INSTANCE, HttpError.StorageCapacityOverException.INSTANCE,
).firstOrNull { it?.code == code } ?: HttpError.UndefinedErrorCodeException(code)
