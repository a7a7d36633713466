/*
 * Holds a single flag saying whether a LINE friendship exists; equals compares only that flag, and
 * hashCode maps true to 1 and false to 0, so equal instances share a hash.
 */
package app.line.model;

public class LineFriendshipStatus {
    private boolean friendFlag;

    public LineFriendshipStatus(final boolean friendFlag) {
        this.friendFlag = friendFlag;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final LineFriendshipStatus that = (LineFriendshipStatus) o;

        return this.friendFlag == that.friendFlag;
    }

    @Override
    public int hashCode() {
        return this.friendFlag ? 1 : 0;
    }

    @Override
    public String toString() {
        return "LineFriendshipStatus{" +
                "friendFlag=" + this.friendFlag +
                '}';
    }
}
