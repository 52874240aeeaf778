/*
 * Collects answers delivered to a remote search result callback so a test thread can take them in
 * arrival order. onSearch and onGetSearchHitCount put an array into a shared blocking queue, and
 * next() takes from it while idling the main looper. The other three callbacks store nothing, so a
 * test waiting on them through next() ends in an AssertionError.
 */
package com.huawei.nb.searchmanager.service;

import com.huawei.nb.searchmanager.callback.IRemoteSearchResultCallback;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * A result callback for remote searches that keeps each answer: {ret, deviceId, hits[, list]}.
 */
class RemoteAnswers extends IRemoteSearchResultCallback.Stub {
    /**
     * The queue is unbounded, so callback threads never block when adding. Each element is {ret,
     * deviceId, hits} or {ret, deviceId, hits, list}.
     */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

    /**
     * The next answer; the main looper is idled meanwhile, as the search service connects through it.
     */
    Object[] next() throws InterruptedException {
        // At most 100 rounds of 100 ms each, so about ten seconds pass before failing.
        for (int i = 0; i < 100; i++) {
            // Idling comes before each poll so pending main-thread work can run and deliver an
            // answer.
            ShadowLooper.idleMainLooper();
            Object[] answer = answers.poll(100, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        throw new AssertionError("no answer from the peer");
    }

    @Override
    public void onSearch(int ret, String deviceId, int hits, List<IndexData> list) {
        answers.add(new Object[] {ret, deviceId, hits, list});
    }

    @Override
    public void onSearchAll(int ret, String deviceId, Map map) {
    }

    @Override
    public void onGroupSearch(int ret, String deviceId, List<Recommendation> list) {
    }

    @Override
    public void onGetTopFieldValues(int ret, String deviceId, List<String> values) {
    }

    @Override
    public void onGetSearchHitCount(int ret, String deviceId, int hits) {
        answers.add(new Object[] {ret, deviceId, hits});
    }
}
