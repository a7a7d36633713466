/*
 * Carries one page of LINE groups plus the token for requesting the next page; the fields are set
 * only by the constructor and read only by toString.
 */
package app.line.model;

import com.linecorp.linesdk.LineGroup;

import java.util.List;

public class GetGroupsResponse {

    private List<LineGroup> groups;

    private String nextPageRequestToken;

    public GetGroupsResponse(final List<LineGroup> groups,
                             final String nextPageRequestToken) {
        this.groups = groups;
        this.nextPageRequestToken = nextPageRequestToken;
    }

    @Override
    public String toString() {
        return
                "GetGroupsResponse{" +
                        "groups=" + groups +
                        ", nextPageRequestToken='" + nextPageRequestToken + '\'' +
                        '}';
    }
}
