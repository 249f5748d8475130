package net.bridario.core.v1.commons.model;

import android.content.Context;

import net.bridario.core.v1.commons.customcontrols.IWallPost;
import net.bridario.demoja5291id4767.R;

public class FacebookWallPost implements IWallPost {

	private String mTitleInfo;
	private String mDescriptionInfo;
	private String mSubtitleInfo;
	private String mUrlMainPictureInfo;
	private String mLinkInfo;
	
	
	/**
	 * Every field stays null until a setter assigns it.
	 */
	public FacebookWallPost(){}
	

	/**
	 * Construye un item del Wall
	 * 
	 * @param titleInfo Titulo mostrado
	 * @param subtitleInfo Subtitulo en caso de necesitarse
	 * @param descriptionInfo Una descripcion más detallada para el evento
	 * @param urlMainPictureInfo Imagen principal(url. Es opcional)
	 * @param linkInfo Url a la que se redirige luego de hacer click
	 */
	public FacebookWallPost(String titleInfo, String subtitleInfo, String descriptionInfo, String urlMainPictureInfo, String linkInfo) {
		
		mTitleInfo = titleInfo;
		mDescriptionInfo = descriptionInfo;
		mSubtitleInfo = subtitleInfo;
		mUrlMainPictureInfo = urlMainPictureInfo;
		mLinkInfo = linkInfo;
		
	}
	

	public String getDescriptionInfo() {
		return mDescriptionInfo;
	}
	
	public String getLinkInfo() {
		return mLinkInfo;
	}

	public String getSubtitleInfo() {
		return mSubtitleInfo;
	}

	public String getTitleInfo() {
		
		return mTitleInfo;
	}


	public String getURLMainPictureInfo() {
		return mUrlMainPictureInfo;
	}
	
	
	public void setDescriptionInfo(String descriptionInfo) {
		mDescriptionInfo = descriptionInfo;
	}
	
	
	public void setLinkInfo(String linkInfo) {
		mLinkInfo = linkInfo;
	}

	public void setSubtitleInfo(String subtitleInfo) {
		mSubtitleInfo = subtitleInfo;
	}
	

	public void setTitleInfo(String titleInfo) {
		mTitleInfo = titleInfo;
	}

	public void setURLMainPictureInfo(String urlMainPictureInfo) {
		
		mUrlMainPictureInfo = urlMainPictureInfo;
	}


	/**
	 * Provee una instancia donde se indica como dato el anuncio de la App.
	 */
	public static FacebookWallPost getAppAdvertiseFacebookEntry(Context context){
		
		// The link is never set here, so getLinkInfo() returns null for this entry.
		FacebookWallPost post = new FacebookWallPost();
		// Texts come from the app resources, so context must be non-null.
		post.setTitleInfo(context.getResources().getString(R.string.title_appFacebookWall));
		post.setSubtitleInfo(context.getResources().getString(R.string.subtitle_appFacebookWall));
		post.setDescriptionInfo(context.getResources().getString(R.string.description_appFacebookWall));
		post.setURLMainPictureInfo("https://www.logo-service.example/api/logo/index/id");
		
		return post;
		
	}
	
	
	 @Override
	public String toString() {
		 
		return "FacebookWallPost [titleInfo=" + mTitleInfo + ", descriptionInfo="
				+ mDescriptionInfo + ", subtitleInfo=" + mSubtitleInfo
				+ ", urlMainPictureInfo=" + mUrlMainPictureInfo + ", linkInfo="
				+ mLinkInfo + "]";
		 
	 }
	 
	 
	
}
