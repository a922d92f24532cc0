/*
 * Runs the cleanup service against H2 and the mocked object store. Bucket sweeps must delete only
 * objects that no row names. Application sweeps must delete or empty rows by state and age, and
 * table sweeps must drop old rows that nothing references. The scheduled task's tick counter is
 * read back from the settings table. Helpers backdate creation times and stub one object listing
 * per bucket. Each test uses its own ids, so rows left by another test cannot match its
 * assertions.
 */
package io.selrotia.dst.central;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.minio.Result;
import io.minio.messages.Contents;
import io.minio.messages.Item;
import io.selrotia.dst.central.service.CleanupService;
import io.selrotia.dst.central.service.CleanupTask;
import io.selrotia.dst.commons.config.flow.ApplicationState;
import io.selrotia.dst.commons.domain.entity.Application;
import io.selrotia.dst.commons.domain.entity.Fingerprint;
import io.selrotia.dst.commons.domain.entity.Identity;
import io.selrotia.dst.commons.domain.entity.MyPhoto;
import io.selrotia.dst.commons.domain.entity.Photo;
import io.selrotia.dst.commons.domain.entity.Printout;
import io.selrotia.dst.commons.domain.entity.Signature;
import io.selrotia.dst.commons.domain.repository.ApplicationRepository;
import io.selrotia.dst.commons.domain.repository.FingerprintRepository;
import io.selrotia.dst.commons.domain.repository.IdentityRepository;
import io.selrotia.dst.commons.domain.repository.MyPhotoRepository;
import io.selrotia.dst.commons.domain.repository.PhotoRepository;
import io.selrotia.dst.commons.domain.repository.PrintoutRepository;
import io.selrotia.dst.commons.domain.repository.SettingRepository;
import io.selrotia.dst.commons.domain.repository.SignatureRepository;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CleanupTest extends CentralTestBase {

    /**
     * 2 × 24 × 3600 × 1000 = 172,800,000 ms. Rows built with this age are expected to be swept,
     * while rows of age 0 are expected to stay.
     */
    private static final long TWO_DAYS = 2 * 24 * 3600 * 1000L;

    @Autowired
    private CleanupService cleanupService;
    @Autowired
    private CleanupTask cleanupTask;
    @Autowired
    private SettingRepository settingRepository;
    @Autowired
    private ApplicationRepository applicationRepository;
    @Autowired
    private IdentityRepository identityRepository;
    @Autowired
    private PhotoRepository photoRepository;
    @Autowired
    private SignatureRepository signatureRepository;
    @Autowired
    private FingerprintRepository fingerprintRepository;
    @Autowired
    private PrintoutRepository printoutRepository;
    @Autowired
    private MyPhotoRepository myPhotoRepository;

    /**
     * With millis = 0 this is the current time, which the tests treat as a new row.
     */
    private static Date ago(long millis) {
        return new Date(System.currentTimeMillis() - millis);
    }

    /**
     * The image name is id + ".jpg", so photo("named", 0) makes the photos bucket's "named.jpg" a
     * referenced object.
     */
    private Photo photo(String id, long age) {
        Photo photo = new Photo();
        photo.setId(id);
        photo.setImage(id + ".jpg");
        photo.setCreatedOn(ago(age));
        return photoRepository.save(photo);
    }

    /**
     * Stubbing a second bucket calls listObjects with the null that argThat returns, and Mockito
     * then runs the earlier bucket's matcher on that null. The null guard keeps that call from
     * throwing. Each name is wrapped in a Result of a Contents item, as a listing would return it.
     */
    private void objects(Map<String, List<String>> names) {
        names.forEach((bucket, objects) -> when(minioClient.listObjects(argThat(args -> args != null && args.bucket().equals(bucket))))
                .thenReturn(objects.stream().map(name -> new Result<Item>(new Contents(name))).collect(Collectors.toList())));
    }

    /**
     * An application with the same id is created only when a state is given, so a null state (705)
     * gives an identity without an application. The identity always gets a fresh photo named
     * "clean-app-photo-" + id, so the test can check whether emptying the application removed the
     * photo.
     */
    private Identity identity(long id, ApplicationState state, long age) {
        if (state != null) {
            Application application = new Application();
            application.setId(id);
            application.setState(state);
            application.setCreatedOn(ago(age));
            applicationRepository.save(application);
        }
        Identity identity = new Identity();
        identity.setId(id);
        identity.setPhoto(photo("clean-app-photo-" + id, 0));
        return identityRepository.save(identity);
    }

    /**
     * Each table gets one row naming a "named.*" object, and each bucket lists that object plus an
     * orphan. The printout's file is looked up in the documents bucket.
     */
    @Test
    void bucketsKeepOnlyNamedObjects() throws Exception {
        photo("named", 0);
        Signature signature = new Signature();
        signature.setId("named");
        signature.setImage("named.png");
        signatureRepository.save(signature);
        Fingerprint fingerprint = new Fingerprint();
        fingerprint.setId("named");
        fingerprint.setImage("named.wsq");
        fingerprintRepository.save(fingerprint);
        Printout printout = new Printout();
        printout.setId("named");
        printout.setFile("named.pdf");
        printoutRepository.save(printout);
        objects(Map.of("photos", List.of("named.jpg", "orphan.jpg"), "signatures", List.of("named.png", "orphan.png"),
                "fingerprints", List.of("named.wsq", "orphan.wsq"), "documents", List.of("named.pdf", "orphan.pdf")));

        cleanupService.photoBucket();
        cleanupService.signatureBucket();
        cleanupService.fingerprintBucket();
        cleanupService.documentBucket();

        for (String object : List.of("photos/orphan.jpg", "signatures/orphan.png", "fingerprints/orphan.wsq", "documents/orphan.pdf")) {
            // verify uses times(1) by default, so each orphan must be removed exactly once.
            verify(minioClient).removeObject(argThat(args -> (args.bucket() + "/" + args.object()).equals(object)));
        }
        verify(minioClient, never()).removeObject(argThat(args -> args.object().startsWith("named")));
    }

    /**
     * Expected outcomes: 701 (DELETION) loses both rows and its photo, and 702 (DRAFT, two days
     * old) loses both rows. 703 (DRAFT, new) keeps everything. 704 (CONVERTED) keeps its
     * application but loses its identity and photo. 705 (no application) is removed by
     * identityTable.
     */
    @Test
    void applicationsAreRemovedOrEmptiedByState() {
        identity(701, ApplicationState.DELETION, 0);
        identity(702, ApplicationState.DRAFT, TWO_DAYS);
        identity(703, ApplicationState.DRAFT, 0);
        identity(704, ApplicationState.CONVERTED, 0);
        identity(705, null, 0);

        cleanupService.applicationsDeletion();
        cleanupService.applicationsDraft();
        cleanupService.applicationsConvertedOrRetrieved();
        cleanupService.identityTable();

        assertThat(applicationRepository.findAllById(List.of(701L, 702L, 703L, 704L))).extracting(Application::getId)
                .containsExactlyInAnyOrder(703L, 704L);
        assertThat(identityRepository.findAllById(List.of(701L, 702L, 703L, 704L, 705L))).extracting(Identity::getId)
                .containsExactly(703L);
        assertThat(photoRepository.existsById("clean-app-photo-701")).isFalse();
        assertThat(photoRepository.existsById("clean-app-photo-704")).isFalse();
        assertThat(photoRepository.existsById("clean-app-photo-703")).isTrue();
    }

    /**
     * Of the old rows, only those referenced by identity 801 (the photo and fingerprint2) must
     * survive. MyPhoto rows are aged by ts, not by createdOn. An old MyPhoto keeps its row, but
     * its file data is expected to be cleared.
     */
    @Test
    void oldUnreferencedRowsAreRemoved() {
        photo("old", TWO_DAYS);
        photo("new", 0);
        Identity identity = new Identity();
        identity.setId(801L);
        identity.setPhoto(photo("old-referenced", TWO_DAYS));
        Fingerprint fingerprint = new Fingerprint();
        fingerprint.setId("old-referenced");
        fingerprint.setCreatedOn(ago(TWO_DAYS));
        identity.setFingerprint2(fingerprintRepository.save(fingerprint));
        identityRepository.save(identity);
        Signature signature = new Signature();
        signature.setId("old");
        signature.setCreatedOn(ago(TWO_DAYS));
        signatureRepository.save(signature);
        Printout printout = new Printout();
        printout.setId("old");
        printout.setCreatedOn(ago(TWO_DAYS));
        printoutRepository.save(printout);
        fingerprint = new Fingerprint();
        fingerprint.setId("old");
        fingerprint.setCreatedOn(ago(TWO_DAYS));
        fingerprintRepository.save(fingerprint);
        MyPhoto oldMyPhoto = new MyPhoto();
        oldMyPhoto.setId("old");
        oldMyPhoto.setTs(ago(TWO_DAYS));
        oldMyPhoto.setFileData("data");
        myPhotoRepository.save(oldMyPhoto);
        MyPhoto newMyPhoto = new MyPhoto();
        newMyPhoto.setId("new");
        newMyPhoto.setTs(new Date());
        newMyPhoto.setFileData("data");
        myPhotoRepository.save(newMyPhoto);

        cleanupService.photoTable();
        cleanupService.signatureTable();
        cleanupService.printoutTable();
        cleanupService.fingerprintTable();
        cleanupService.myPhotoTable();

        assertThat(photoRepository.findAllById(List.of("old", "new", "old-referenced"))).extracting(Photo::getId)
                .containsExactlyInAnyOrder("new", "old-referenced");
        assertThat(signatureRepository.existsById("old")).isFalse();
        assertThat(printoutRepository.existsById("old")).isFalse();
        assertThat(fingerprintRepository.findAllById(List.of("old", "old-referenced"))).extracting(Fingerprint::getId)
                .containsExactly("old-referenced");
        assertThat(myPhotoRepository.findById("old").orElseThrow().getFileData()).isNull();
        assertThat(myPhotoRepository.findById("new").orElseThrow().getFileData()).isEqualTo("data");
    }

    /**
     * Trace with interval 5: calls 1 to 4 store the timer as "1" to "4" and remove nothing. Call 5
     * resets the timer to "0" and runs the bucket sweep, which removes tick-orphan.jpg. The other
     * three buckets are stubbed empty, so that removal is the only one expected.
     */
    @Test
    void taskActsEveryIntervalTicks() throws Exception {
        objects(Map.of("photos", List.of("tick-orphan.jpg"), "signatures", List.of(), "fingerprints", List.of(), "documents", List.of()));

        for (int tick = 1; tick <= 4; tick++) {
            cleanupTask.cleanupTask();
            assertThat(settingRepository.findById("CLEANUP_TaskTimer").orElseThrow().getValue()).isEqualTo(String.valueOf(tick));
        }
        assertThat(settingRepository.findById("CLEANUP_TaskInterval").orElseThrow().getValue()).isEqualTo("5");
        verify(minioClient, never()).removeObject(any());

        cleanupTask.cleanupTask();
        assertThat(settingRepository.findById("CLEANUP_TaskTimer").orElseThrow().getValue()).isEqualTo("0");
        verify(minioClient).removeObject(argThat(args -> args.object().equals("tick-orphan.jpg")));
    }
}
