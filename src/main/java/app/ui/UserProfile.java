/*
 * A holder for one user's profile fields with defaults. toString joins them into a single line,
 * with achievements fixed at 0 and online fixed at false. gameName is private and can only be read
 * through toString.
 */
package app.ui;

/**
 * 用户信息模型
 */
public final class UserProfile {

    public String openId = null;
    public String nickName = null;

    public String userName = "";
    public String province = "";
    public String city = "";

    public String pictureUrl;

    public String signature = "开心";
    public String gameTag = "";
    private String gameName = "";
    public int score;
    public int rank;

    public final String toString() {
        return "User name "
                + userName
                + " province "
                + province
                + "  city "
                + city
                + " profilePictureUrl  "
                + pictureUrl
                + " sig " + signature
                + " gameName " + gameName
                + " achieve " + 0
                + " score " + score

                + " rank " + rank
                + " online " + false
                + "  gameFeint " + gameTag;
    }
}
