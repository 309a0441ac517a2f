/*
 * Lists the same six calls as MusicServerApi, but puts the servant, function and parameter
 * annotations on each method rather than on the type, and maps each call to an HTTP POST to the
 * root path "/". Every request object is sent as the body, and the UserIdProvider value goes along
 * with it.
 */
package com.bi.musicstorewrapper;

import com.bi.musicstore.music.ZCOMM.MusicListReq;
import com.bi.musicstore.music.ZCOMM.MusicListRsp;
import com.bi.musicstore.music.ZCOMM.MusicMenuReq;
import com.bi.musicstore.music.ZCOMM.MusicMenuRsp;
import com.bi.musicstore.music.ZCOMM.PostMusicReq;
import com.bi.musicstore.music.ZCOMM.PostMusicRsp;
import com.bi.musicstore.music.ZCOMM.SearchMusicReq;
import com.bi.musicstore.music.ZCOMM.SearchMusicRsp;
import com.dralavo.net.wup.converter.WupFunc;
import com.dralavo.net.wup.converter.WupParam;
import com.dralavo.net.wup.converter.WupResponse;
import com.dralavo.net.wup.converter.WupServant;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.RetrofitInternalService;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The type itself carries none of the WUP annotations, so any method added here needs all four of
 * them to reach the "commui" servant.
 */
@RetrofitInternalService
public interface MusicServerApi_Internal {

    /**
     * 搜索接口.
     */
    @WupParam(UserIdProvider.class)
    @WupFunc("searchMusic")
    @WupServant("commui")
    @POST("/")
    Call<WupResponse<SearchMusicRsp>> searchMusic(@Body SearchMusicReq request);

    @WupParam(UserIdProvider.class)
    @WupFunc("postMusic")
    @WupServant("commui")
    @POST("/")
    Call<WupResponse<PostMusicRsp>> postMusic(@Body PostMusicReq request);

    @WupParam(UserIdProvider.class)
    @WupFunc("getMusicList")
    @WupServant("commui")
    @POST("/")
    Call<WupResponse<MusicListRsp>> getMusicList(@Body MusicListReq request);


    /**
     * getMusicList and getMusicMenu each appear twice, once as a Call and once as an Observable,
     * and both forms name the same remote function.
     */
    @WupParam(UserIdProvider.class)
    @WupFunc("getMusicList")
    @WupServant("commui")
    @POST("/")
    Observable<WupResponse<MusicListRsp>> getMusicListRx(@Body MusicListReq request);

    @WupParam(UserIdProvider.class)
    @WupFunc("getMusicMenu")
    @WupServant("commui")
    @POST("/")
    Call<WupResponse<MusicMenuRsp>> getMusicMenu(@Body MusicMenuReq request);

    @WupParam(UserIdProvider.class)
    @WupFunc("getMusicMenu")
    @WupServant("commui")
    @POST("/")
    Observable<WupResponse<MusicMenuRsp>> getMusicMenuRx(@Body MusicMenuReq request);

}
