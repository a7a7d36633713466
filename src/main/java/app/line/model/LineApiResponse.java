/*
 * Wraps the outcome of a LINE API call as a response code plus either data or error details. The
 * constructor is private, so instances come only from the static factories: success carries data
 * with the default error, and error carries a code and error with no data. Callers check isSuccess
 * or isNetworkError before getResponseData, which throws when no data is held. equals and hashCode
 * combine code, data and error.
 */
package app.line.model;

import com.linecorp.linesdk.LineApiError;

import java.util.NoSuchElementException;

@SuppressWarnings("WeakerAccess")
public class LineApiResponse<R> {
    /**
     * Shared instance returned by success(null) for every type argument; since it holds no data,
     * getResponseData on it throws.
     */
    private final static LineApiResponse<?> EMPTY = new LineApiResponse<>(ResponseCode.SUCCESS, null, LineApiError.DEFAULT);
    private final ResponseCode responseCode;
    private final R responseData;
    private final LineApiError errorData;

    private LineApiResponse(final ResponseCode responseCode, final R responseData, final LineApiError errorData) {
        this.responseCode = responseCode;
        this.responseData = responseData;
        this.errorData = errorData;
    }

    /**
     * Error responses always hold null data, so getResponseData throws for them.
     */
    public static <T> LineApiResponse<T> error(final ResponseCode responseCode,
                                               final LineApiError error) {
        return new LineApiResponse<>(responseCode, null, error);
    }

    public static <T> LineApiResponse<T> success(final T data) {
        if (data == null) {
            //noinspection unchecked
            return (LineApiResponse<T>) EMPTY;
        } else {
            return new LineApiResponse<>(ResponseCode.SUCCESS, data, LineApiError.DEFAULT);
        }
    }

    public LineApiError getErrorData() {
        return this.errorData;
    }

    public ResponseCode getResponseCode() {
        return this.responseCode;
    }

    /**
     * Also throws for success(null), because that returns EMPTY, whose data is null.
     */
    public R getResponseData() {
        if (this.responseData == null) {
            throw new NoSuchElementException("response data is null. Please check result by isSuccess before.");
        }

        return this.responseData;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final LineApiResponse that = (LineApiResponse) o;

        if (this.responseCode != that.responseCode) {
            return false;
        }
        // Null-aware data comparison: two nulls match, while one null and one non-null do not.
        if (this.responseData != null
                ? !this.responseData.equals(that.responseData) :
                that.responseData != null) {
            return false;
        }
        return this.errorData.equals(that.errorData);
    }

    public boolean isNetworkError() {
        return this.responseCode == ResponseCode.NETWORK_ERROR;
    }

    public boolean isSuccess() {
        return this.responseCode == ResponseCode.SUCCESS;
    }

    @Override
    public int hashCode() {
        int result = this.responseCode.hashCode();
        // Uses the usual multiply-by-31 mix; null data contributes 0, in step with equals treating
        // two nulls as equal.
        result = 31 * result + (this.responseData != null ? this.responseData.hashCode() : 0);
        result = 31 * result + this.errorData.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "LineApiResponse{" +
                "errorData=" + this.errorData +
                ", responseCode=" + this.responseCode +
                ", responseData=" + this.responseData +
                '}';
    }
}
