/*
 * Declares the music store calls as a Retrofit-style interface whose type-level annotations put
 * every method on the "commui" servant and attach the value from UserIdProvider to each request.
 * Each method names a remote function through @WupFunc and gets its typed response wrapped in
 * WupResponse.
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
import retrofit2.RetrofitService;
import retrofit2.http.Body;

@RetrofitService
@WupServant("commui")
@WupParam(UserIdProvider.class)
public interface MusicServerApi {

    /**
     * 搜索接口.
     */
    @WupFunc("searchMusic")
    Call<WupResponse<SearchMusicRsp>> searchMusic(@Body SearchMusicReq request);

    @WupFunc("postMusic")
    Call<WupResponse<PostMusicRsp>> postMusic(PostMusicReq request);

    @WupFunc("getMusicList")
    Call<WupResponse<MusicListRsp>> getMusicList(@Body MusicListReq request);

    /**
     * Same remote getMusicList function as the method above, returned as an RxJava Observable
     * instead of a Call.
     */
    @WupFunc("getMusicList")
    Observable<WupResponse<MusicListRsp>> getMusicListRx(@Body MusicListReq request);

    /**
     * Observable variant of getMusicMenu; the Call variant below targets the same function.
     */
    @WupFunc("getMusicMenu")
    Observable<WupResponse<MusicMenuRsp>> getMusicMenuRx(@Body MusicMenuReq request);

    @WupFunc("getMusicMenu")
    Call<WupResponse<MusicMenuRsp>> getMusicMenu(@Body MusicMenuReq request);

}
