package com.prirevia.wisuki.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.Request;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.handlers.AbstractRequestHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Uploads post media and avatars to the S3 store at the app's server address + "s3", with
 * path-style addressing and no signing. Post media go to the buckets named after the hosts the
 * app reads them back from.
 */
public class AmazonS3Wisuki {

    private static final String IMAGES_BUCKET = "media-cdn.example";
    private static final String VIDEOS_BUCKET = "video-cdn.example";
    private static final String AVATARS_BUCKET = "avatars";

    /**
     * Host and path of the avatars, without the scheme; the file name follows.
     */
    public static String avatarURL = ApiRequest.getServerURL().replaceFirst("^[a-z]+://", "")
            + "s3/" + AVATARS_BUCKET + "/";

    private static AmazonS3Wisuki sInstance;

    private final TransferUtility mTransferUtility;

    private AmazonS3Wisuki(Context context) {
        AmazonS3Client s3Client = new AmazonS3Client(new AnonymousAWSCredentials(),
                Region.getRegion(Regions.US_EAST_1));
        s3Client.setEndpoint(ApiRequest.getServerURL() + "s3");
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        // Callers set their TransferListener on the main thread right after upload returns, and the
        // SDK tells only the listeners set by then: a request first waits for the main thread's turn.
        s3Client.addRequestHandler(new AbstractRequestHandler() {
            @Override
            public void beforeRequest(Request<?> request) {
                CountDownLatch mainThreadTurn = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).post(mainThreadTurn::countDown);
                try {
                    mainThreadTurn.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        mTransferUtility = TransferUtility.builder()
                .context(context.getApplicationContext())
                .s3Client(s3Client)
                .build();
    }

    public static synchronized AmazonS3Wisuki getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AmazonS3Wisuki(context);
        }
        return sInstance;
    }

    public TransferObserver uploadImage(File file, String key) {
        return mTransferUtility.upload(IMAGES_BUCKET, key, file);
    }

    public TransferObserver uploadVideo(File file, String key) {
        return mTransferUtility.upload(VIDEOS_BUCKET, key, file);
    }

    public TransferObserver uploadAvatarFile(File file, String key) {
        return mTransferUtility.upload(AVATARS_BUCKET, key, file);
    }

    /**
     * Forgets a finished transfer.
     */
    public void deleteRecord(TransferObserver observer) {
        mTransferUtility.deleteTransferRecord(observer.getId());
    }
}
