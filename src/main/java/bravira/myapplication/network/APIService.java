/*
 * Retrofit description of the backend endpoints for email verification, chat sign-up, chat
 * requests and blocking users. Every call returns the shared Response envelope with a different
 * data type for each endpoint, and APIServiceClient provides the implementation.
 */
package bravira.myapplication.network;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import bravira.myapplication.model.ChatRequestResponse;

public interface APIService {

    /**
     * FormUrlEncoded is required so that the Field parameter is sent as a form-encoded body.
     */
    @FormUrlEncoded
    @POST("user/email/verify")
    Call<Response<SimplyResult>> verifyEmail(@Field("username") String username);

    @GET("cube/signup/{userId}")
    Call<Response<SimplyResult>> signup(@Path(value="userId") String userId);

    @FormUrlEncoded
    @POST("member/chat/request")
    Call<Response<SimplyResult>> requestChat(@Field("target") String target);

    @GET("member/chat/request/list")
    Call<Response<ChatRequestResponse>> requestList();

    /**
     * Retrofit substitutes the Path value into {chatId} and URL-encodes it.
     */
    @POST("member/chat/request/{chatId}/accept")
    Call<Response<SimplyResult>> acceptChatRequest(@Path(value="chatId")String chatId);

    @POST("member/chat/request/{chatId}/reject")
    Call<Response<SimplyResult>> rejectChatRequest(@Path(value="chatId") String chatId);

    @POST("member/block/{userId}")
    Call<Response<BlockUserResponse>> blockUser(@Path(value="userId") String userId);

    /**
     * Uses the same path as blockUser, so only the HTTP method separates unblocking from blocking.
     */
    @DELETE("member/block/{userId}")
    Call<Response<BlockUserResponse>> unblockUser(@Path(value="userId") String userId);
}
