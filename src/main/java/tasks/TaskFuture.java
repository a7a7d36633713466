package tasks;

import java.util.concurrent.CompletableFuture;

/**
 * The pending result of one call, completed once with a value or an exception.
 */
public class TaskFuture extends CompletableFuture<Object> {
}
