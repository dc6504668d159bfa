/*
 * Retrofit declaration of the backend endpoints, each returned as an RxJava Observable that makes
 * its request when subscribed. The requests are form-encoded, JSON-body or multipart, and files
 * are addressed by SHA-1 and extension. A file can be sent whole with uploadFile or in numbered
 * chunks: getFileChunkStatus reports which chunks are still missing, and uploadFileChunk sends
 * them one at a time under the same type, extension, SHA-1 and size.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.Tenant;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend, relative to the app_backend base URL. Errors come only as HTTP status codes.
 */
public interface Api {

    // The interceptor recognises this request by its path ending in "/app/login"
    @FormUrlEncoded
    @POST("app/login")
    Observable<LoginResponse> login(@Field("email") String email,
                                    @Field("password") String password,
                                    @Field("device_id") String deviceId);

    /**
     * Sent without a body.
     */
    @POST("app/logout")
    Observable<BasicResponse> logout();

    @GET("app/tenants")
    Observable<List<Tenant>> getTenants();

    // Extension keeps its leading dot (".jpg"), or is empty
    @GET("media/image/{sha1}{extension}")
    Observable<ResponseBody> getImage(@Path("sha1") String sha1, @Path("extension") String extension);

    // The answer is a JSON string
    @POST("app/error_report")
    Observable<String> logUncaughtException(@Body ErrorReport report);

    /**
     * The StateUpdate is sent as the request body through the configured converter.
     */
    @POST("app/state")
    Observable<StateResponse> updateState(@Body StateUpdate update);

    /**
     * Each RequestBody is sent as its own named form part, and the file goes as a separate
     * MultipartBody.Part.
     */
    @Multipart
    @POST("app/upload")
    Observable<BasicResponse> uploadFile(@Part("type") RequestBody type,
                                         @Part("extension") RequestBody extension,
                                         @Part("sha1") RequestBody sha1,
                                         @Part MultipartBody.Part file);

    /**
     * All four keys go as query strings, so the size is passed as text, for example "1048576"; the
     * missing chunk numbers come back in missingChunks.
     */
    @GET("app/upload/chunks")
    Observable<FileChunkStatusResponse> getFileChunkStatus(@Query("type") String type,
                                                           @Query("extension") String extension,
                                                           @Query("sha1") String sha1,
                                                           @Query("size") String size);

    // Chunks are numbered from 0
    @Multipart
    @POST("app/upload/chunk")
    Observable<FileChunkStatusResponse> uploadFileChunk(@Part("type") RequestBody type,
                                                        @Part("extension") RequestBody extension,
                                                        @Part("sha1") RequestBody sha1,
                                                        @Part("size") RequestBody size,
                                                        @Part("chunk_num") RequestBody chunkNum,
                                                        @Part MultipartBody.Part chunk);

    /**
     * The assignment UUID is placed in the path as its own segment.
     */
    @GET("app/assignment/{uuid}/verify")
    Observable<VerifyAssignmentResponse> verifyAssignmentForPreview(@Path("uuid") String assignmentUuid);

    /**
     * The full WMS request URL is passed as a query parameter, which Retrofit URL-encodes, to the
     * backend's proxy path.
     */
    @GET("app/norkart/wms_proxy")
    Observable<NorkartWMSFeatureInfo> getNorkartWmsProxyGetFeatureInfo(@Query("url") String wmsUrl);
}
