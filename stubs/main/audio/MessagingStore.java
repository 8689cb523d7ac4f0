// Stand-in for a messaging library internal that TaskRunnable case 11 reads; it holds nothing.
package audio;

public class MessagingStore {
}
