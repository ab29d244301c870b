package o2;

/** A queue of work for later; the main settings screen holds one but queues nothing in it. */
public class TaskQueue {
}
