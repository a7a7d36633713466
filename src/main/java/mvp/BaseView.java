package mvp;

/**
 * Base of the screen contracts that presenters drive; every screen builds its views first.
 */
public interface BaseView<T> {
    void initViews();
}
