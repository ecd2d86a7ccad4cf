/*
 * Gives each constant a fixed lowercase string key, set once at construction.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

public enum CrossType{
  YMK_LAUNCHER_TITLE("ymk_launcher_tile"),
  YMK_RESULT_PAGE("ymk_result_page"),
  YMK_LOBBY_YCF("ymk_lobby_ycf"),
  YMK_LOBBY_COVERGILR("ymk_lobby_covergirl"),
  YMK_LOBBY_NAIL("ymk_lobby_nail"),
  YMK_SHARE("ymk_share")
  ;

  CrossType(String type){
    this.type = type;
  }

  public String getType(){
    return type;
  }

  /** The same string as {@link #getType()}. */
  public String getValue(){
    return type;
  }

  /**
   * Both getType and getValue return this field unchanged.
   */
  private final String type;
}
