/*
 * Carries one page of LINE friend profiles plus the token for requesting the next page; the fields
 * are set only by the constructor and read only by toString.
 */
package app.line.model;

import com.linecorp.linesdk.LineFriendProfile;

import java.util.List;

public class GetFriendsResponse {
    private List<LineFriendProfile> friends;
    private String nextPageRequestToken;

    public GetFriendsResponse(final List<LineFriendProfile> friends,
                              final String nextPageRequestToken) {
        this.friends = friends;
        this.nextPageRequestToken = nextPageRequestToken;
    }

    @Override
    public String toString() {
        return "GetFriendsResponse{" +
                "friends=" + this.friends +
                ", nextPageRequestToken='" + this.nextPageRequestToken + '\'' +
                '}';
    }
}
