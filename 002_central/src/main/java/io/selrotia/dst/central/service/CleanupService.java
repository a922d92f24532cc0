/*
 * Purges stale data in the database and in MinIO object storage. Applications in DELETION state,
 * and DRAFT applications created over a day ago, are deleted along with their identity and the
 * identity's photo, signature, fingerprints and printout; CONVERTED or RETRIEVED applications lose
 * only those child rows. Table sweeps remove identities without an application and old photo,
 * signature, printout and fingerprint rows that no identity references, and they clear file data
 * on old MyPhoto rows. Bucket sweeps delete stored objects whose name no database row holds, so
 * running them after the table sweeps also frees the objects of rows just removed. The public
 * methods share no state besides the injected clients and repositories.
 */
package io.selrotia.dst.central.service;

import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;
import io.minio.messages.Item;
import io.selrotia.dst.commons.config.StorageBucket;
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
import io.selrotia.dst.commons.domain.repository.SignatureRepository;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class CleanupService {

    private static final Logger log = LogManager.getLogger(CleanupService.class);

    /**
     * Page size for every database query here. With 25 matching rows, a paging loop runs for
     * counters 0, 10 and 20, so it reads three pages.
     */
    private static final int BATCH_SIZE = 10;

    /**
     * Used only by the bucket sweeps, to list and remove stored objects.
     */
    private final MinioClient minioClient;
    private final FingerprintRepository fingerprintRepository;
    private final PhotoRepository photoRepository;
    private final SignatureRepository signatureRepository;
    private final PrintoutRepository printoutRepository;
    private final MyPhotoRepository myPhotoRepository;
    private final ApplicationRepository applicationRepository;
    private final IdentityRepository identityRepository;

    public CleanupService(MinioClient minioClient,
                          FingerprintRepository fingerprintRepository, PhotoRepository photoRepository, SignatureRepository signatureRepository,
                          PrintoutRepository printoutRepository, MyPhotoRepository myPhotoRepository,
                          ApplicationRepository applicationRepository, IdentityRepository identityRepository) {
        this.minioClient = minioClient;
        this.fingerprintRepository = fingerprintRepository;
        this.photoRepository = photoRepository;
        this.signatureRepository = signatureRepository;
        this.printoutRepository = printoutRepository;
        this.myPhotoRepository = myPhotoRepository;
        this.applicationRepository = applicationRepository;
        this.identityRepository = identityRepository;
    }

    /**
     * Deletes every application in DELETION state, together with its identity and that identity's
     * children, ten applications per pass.
     */
    public void applicationsDeletion(){

        long total = applicationRepository.countAllByState(ApplicationState.DELETION);
        int counter = 0;
        while (total>0){
            // Always page 0: each pass deletes the rows it fetched, so the next ten move to the
            // front. The loop ends only when the recount reaches zero.
            List<Application> applicationList = applicationRepository.findAllByState(ApplicationState.DELETION, PageRequest.of(0,BATCH_SIZE)).toList();
            // counter counts applications only; child rows removed alongside them are not added.
            counter += applicationList.size();
            cleanChildsOfApplicationList(applicationList);
            applicationRepository.deleteAll(applicationList);
            total = applicationRepository.countAllByState(ApplicationState.DELETION);
        }
        log.info("[CLEANUP] {}-rows purged from table: application in state: DELETION", counter);

    }

    /**
     * Strips identity, photo, signature, fingerprint and printout rows from CONVERTED or RETRIEVED
     * applications, but keeps the application rows themselves.
     */
    public void applicationsConvertedOrRetrieved(){
        List<ApplicationState> stateList = Arrays.asList(ApplicationState.CONVERTED, ApplicationState.RETRIEVED);
        long total = applicationRepository.countAllByStateIn(stateList);
        int size = BATCH_SIZE;
        int page = 0;
        int rows = 0;
        // Unlike the deleting sweeps, this one advances the page index, because the applications
        // stay in the result set after their children are removed.
        for (int counter = 0; counter < total; counter = counter + size) {
            List<Application> applicationList = applicationRepository.findAllByStateIn(stateList,
                    PageRequest.of(page, size)).toList();
            // rows sums child entities. One application whose identity holds a photo, a signature
            // and two fingerprints adds 5, with the identity included.
            rows += cleanChildsOfApplicationList(applicationList);
            page++;
        }
        // Logs only when something was removed, unlike the other sweeps, which also log a zero
        // count.
        if (rows != 0) {
            log.info("[CLEANUP] {}-rows from child tables of applications in state: CONVERTED or RETRIEVED", rows);
        }
    }

    /**
     * Same batch deletion as applicationsDeletion, limited to DRAFT applications whose createdOn
     * is more than one day ago.
     */
    public void applicationsDraft(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Subtracts one calendar day in the default time zone: run at 10:00, the cutoff is 10:00
        // of the previous day.
        cal.add(Calendar.DATE, -1);
        Date oneDayBefore = cal.getTime();
        // The cutoff is fixed once, so the count and every fetch use the same instant. Drafts that
        // pass the cutoff during the run are left for the next run.
        long total = applicationRepository.countAllByStateAndCreatedOnBefore(ApplicationState.DRAFT, oneDayBefore);
        int counter = 0;
        while (total > 0){
            List<Application> applicationList = applicationRepository.findAllByStateAndCreatedOnBefore(ApplicationState.DRAFT, oneDayBefore,PageRequest.of(0,BATCH_SIZE)).toList();
            counter += applicationList.size();
            cleanChildsOfApplicationList(applicationList);
            applicationRepository.deleteAll(applicationList);
            total = applicationRepository.countAllByStateAndCreatedOnBefore(ApplicationState.DRAFT, oneDayBefore);
        }
        log.info("[CLEANUP] {}-rows purged from table: application in state DRAFT", counter);

    }

    /**
     * For each application, collects the identity sharing its id plus that identity's non-null
     * photo, signature, both fingerprints and printout. It then deletes them in bulk and returns
     * how many entities were passed to deleteAll.
     */
    private Integer cleanChildsOfApplicationList(List<Application> applicationList){

        List<Identity> identityList = new ArrayList<>();
        List<Photo> photoList = new ArrayList<>();
        List<Signature> signatureList = new ArrayList<>();
        List<Fingerprint> fingerprintList = new ArrayList<>();
        List<Printout> printoutList = new ArrayList<>();

        applicationList.forEach(application -> {
            // The identity is looked up by the application's id, so an identity and its
            // application share one key. Applications without an identity contribute nothing.
            Optional<Identity> optionalIdentity = identityRepository.findById(application.getId());
            if (optionalIdentity.isPresent()) {
                Identity identity = optionalIdentity.get();
                identityList.add(identity);
                if (identity.getPhoto()!=null) {
                    photoList.add(identity.getPhoto());
                }
                if (identity.getSignature()!=null) {
                    signatureList.add(identity.getSignature());
                }
                if (identity.getFingerprint1()!=null) {
                    fingerprintList.add(identity.getFingerprint1());
                }
                if (identity.getFingerprint2()!=null) {
                    fingerprintList.add(identity.getFingerprint2());
                }
                if (identity.getPrintout()!=null) {
                    printoutList.add(identity.getPrintout());
                }
            }
        });
        // Identities are deleted before the photo, signature, fingerprint and printout rows, so
        // those rows are no longer referenced by an identity when they are removed.
        identityRepository.deleteAll(identityList);
        photoRepository.deleteAll(photoList);
        signatureRepository.deleteAll(signatureList);
        fingerprintRepository.deleteAll(fingerprintList);
        printoutRepository.deleteAll(printoutList);

        // Example: given two applications, one whose identity holds a photo and one fingerprint
        // and one with no identity, this returns 3.
        return identityList.size() + photoList.size() + signatureList.size() + fingerprintList.size() + printoutList.size();

    }

    /**
     * Removes identities whose id matches no application.
     */
    public void identityTable(){

        List<Long> removeableIDsList = new ArrayList<>();
        long total = identityRepository.count();
        int page = 0;
        // The loop only reads while paging. Deletion waits until after the loop, so removing rows
        // cannot shift later pages and skip identities.
        for (int counter = 0; counter < total; counter = counter + BATCH_SIZE) {
            List<Identity> identityList = identityRepository.findAll(PageRequest.of(page,BATCH_SIZE)).toList();

            identityList.forEach(identity -> {
                if (!applicationRepository.existsById(identity.getId())) {
                    removeableIDsList.add(identity.getId());
                }
            });

            page++;
        }
        // An empty list deletes nothing, and the log then reports 0.
        identityRepository.deleteAllById(removeableIDsList);
        log.info("[CLEANUP] {}-rows purged from table: identity", removeableIDsList.size());

    }

    /**
     * Removes photo rows created more than one day ago that no identity references; newer photos
     * are kept even if unreferenced.
     */
    public void photoTable(){

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);
        Date oneDayBefore = cal.getTime();

        List<String> removeableIDsList = new ArrayList<>();
        long total = photoRepository.countAllByCreatedOnBefore(oneDayBefore);

        int page = 0;
        // Same read-then-delete paging as identityTable. The cutoff is fixed before counting, so
        // the count and the pages agree.
        for (int counter = 0; counter < total; counter = counter + BATCH_SIZE) {
            List<Photo> list = photoRepository.findAllByCreatedOnBefore(oneDayBefore, PageRequest.of(page,BATCH_SIZE)).toList();

            list.forEach(photo -> {
                if (!identityRepository.existsByPhoto(photo)){
                    removeableIDsList.add(photo.getId());
                }
            });
            page++;
        }
        photoRepository.deleteAllById(removeableIDsList);
        log.info("[CLEANUP] {}-rows purged from raw data from table: photo",removeableIDsList.size());
    }

    /**
     * Same pattern as photoTable, for signature rows, checked against each identity's signature
     * reference.
     */
    public void signatureTable(){

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);
        Date oneDayBefore = cal.getTime();

        List<String> removeableIDsList = new ArrayList<>();
        long total = signatureRepository.countAllByCreatedOnBefore(oneDayBefore);
        int page = 0;
        for (int counter = 0; counter < total; counter = counter + BATCH_SIZE) {
            List<Signature> list = signatureRepository.findAllByCreatedOnBefore(oneDayBefore, PageRequest.of(page,BATCH_SIZE)).toList();
            list.forEach(signature -> {
                if (!identityRepository.existsBySignature(signature)){
                    removeableIDsList.add(signature.getId());
                }
            });
            page++;
        }
        signatureRepository.deleteAllById(removeableIDsList);
        log.info("[CLEANUP] {}-rows purged from raw data from table: signature", removeableIDsList.size());
    }

    /**
     * Same pattern as photoTable, for printout rows, checked against each identity's printout
     * reference.
     */
    public void printoutTable(){

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);
        Date oneDayBefore = cal.getTime();

        List<String> removeableIDsList = new ArrayList<>();
        long total = printoutRepository.countAllByCreatedOnBefore(oneDayBefore);
        int page = 0;
        for (int counter = 0; counter < total; counter = counter + BATCH_SIZE) {
            List<Printout> list = printoutRepository.findAllByCreatedOnBefore(oneDayBefore, PageRequest.of(page,BATCH_SIZE)).toList();
            list.forEach(printout -> {
                if (!identityRepository.existsByPrintout(printout)){
                    removeableIDsList.add(printout.getId());
                }
            });
            page++;
        }
        printoutRepository.deleteAllById(removeableIDsList);
        log.info("[CLEANUP] {}-rows purged from raw data from table: printout", removeableIDsList.size());

    }

    /**
     * Same pattern as photoTable, for fingerprint rows, checked against both fingerprint
     * references of each identity.
     */
    public void fingerprintTable(){

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);
        Date oneDayBefore = cal.getTime();

        List<String> removeableIDsList = new ArrayList<>();
        long total = fingerprintRepository.countAllByCreatedOnBefore(oneDayBefore);
        int page = 0;
        for (int counter = 0; counter < total; counter = counter + BATCH_SIZE) {
            List<Fingerprint> list = fingerprintRepository.findAllByCreatedOnBefore(oneDayBefore, PageRequest.of(page,BATCH_SIZE)).toList();
            list.forEach(fingerprint -> {
                // The same fingerprint is passed for both parameters, so the check matches an
                // identity holding it in either the first or the second slot.
                if (!identityRepository.existsByFingerprint1OrFingerprint2(fingerprint,fingerprint)){
                    removeableIDsList.add(fingerprint.getId());
                }
            });
            page++;
        }
        fingerprintRepository.deleteAllById(removeableIDsList);
        log.info("[CLEANUP] {}-rows purged from raw data from table: fingerprint", removeableIDsList.size());

    }

    /**
     * Clears fileData on MyPhoto rows with ts older than one day instead of deleting them; the
     * rows themselves stay.
     */
    public void myPhotoTable(){

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);
        Date oneDayBefore = cal.getTime();

        long total = myPhotoRepository.countAllByTsBeforeAndFileDataNotNull(oneDayBefore);
        // The loop runs ceil(total / 10) times, with total fixed at the start; for a total of 23
        // it runs three passes.
        for (int counter = 0; counter < total; counter = counter + BATCH_SIZE) {
            // cleared rows drop out of the query, so the first page always holds the next batch
            List<MyPhoto> list = myPhotoRepository.findAllByTsBeforeAndFileDataNotNull(oneDayBefore, PageRequest.of(0,BATCH_SIZE)).toList();
            List<MyPhoto> updateList = new ArrayList<>();
            list.forEach(myPhoto -> {
                myPhoto.setFileData(null);
                updateList.add(myPhoto);
            });
            // Saving with fileData set to null is what drops a row out of the query for the next
            // pass.
            myPhotoRepository.saveAll(updateList);
        }

        // Reports the count taken before the loop, not the number of rows actually saved.
        log.info("[CLEANUP] {}-rows purged from raw data from table: myphoto", total);

    }

    /**
     * Removes every object in the fingerprints bucket whose name matches no fingerprint row's
     * image.
     */
    public void fingerprintBucket() throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        int count = 0;
        String bucket = StorageBucket.fingerprints.name();
        ListObjectsArgs listArgs = ListObjectsArgs.builder().bucket(bucket).build();
        Iterable<Result<Item>> results = minioClient.listObjects(listArgs);
        // Errors from listing surface through result.get(); they throw out of the method and stop
        // the sweep. A failing removal is only logged, and the loop goes on.
        for (Result<Item> result : results) {
            String object = result.get().objectName();
            if (fingerprintRepository.findByImage(object).isEmpty()) {
                RemoveObjectArgs removeArgs = RemoveObjectArgs.builder().bucket(bucket).object(object).build();
                try {
                    minioClient.removeObject(removeArgs);
                    // Incremented only after removeObject returns, so count reflects successful
                    // removals alone.
                    count++;
                }
                catch (Exception e){
                    log.error("Object: {} cannot be removed from bucket: {}", object, bucket);
                }
            }
        }
        log.info("[CLEANUP] {}-objects removed from bucket: {}", count, bucket);
    }

    /**
     * Same sweep as fingerprintBucket, for the photos bucket, matched against the image of photo
     * rows.
     */
    public void photoBucket() throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        int count = 0;
        String bucket = StorageBucket.photos.name();
        ListObjectsArgs listArgs = ListObjectsArgs.builder().bucket(bucket).build();
        Iterable<Result<Item>> results = minioClient.listObjects(listArgs);
        for (Result<Item> result : results) {
            String object = result.get().objectName();
            if(photoRepository.findByImage(object).isEmpty()) {
                RemoveObjectArgs removeArgs = RemoveObjectArgs.builder().bucket(bucket).object(object).build();
                try {
                    minioClient.removeObject(removeArgs);
                    count++;
                }
                catch (Exception e){
                    log.error("Object: {} cannot be removed from bucket: {}", object, bucket);
                }
            }
        }
        log.info("[CLEANUP] {}-objects removed from bucket: {}", count, bucket);
    }

    /**
     * Same sweep as fingerprintBucket, for the signatures bucket, matched against the image of
     * signature rows.
     */
    public void signatureBucket() throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        int count = 0;
        String bucket = StorageBucket.signatures.name();
        ListObjectsArgs listArgs = ListObjectsArgs.builder().bucket(bucket).build();
        Iterable<Result<Item>> results = minioClient.listObjects(listArgs);
        for (Result<Item> result : results) {
            String object = result.get().objectName();
            if (signatureRepository.findByImage(object).isEmpty()) {
                RemoveObjectArgs removeArgs = RemoveObjectArgs.builder().bucket(bucket).object(object).build();
                try {
                    minioClient.removeObject(removeArgs);
                    count++;
                }
                catch (Exception e){
                    log.error("Object: {} cannot be removed from bucket: {}", object, bucket);
                }
            }
        }
        log.info("[CLEANUP] {}-objects removed from bucket: {}", count, bucket);
    }

    /**
     * Documents are matched against printout rows by their file column rather than an image
     * column; otherwise the sweep is the same as fingerprintBucket.
     */
    public void documentBucket() throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        int count = 0;
        String bucket = StorageBucket.documents.name();
        ListObjectsArgs listArgs = ListObjectsArgs.builder().bucket(bucket).build();
        Iterable<Result<Item>> results = minioClient.listObjects(listArgs);
        for (Result<Item> result : results) {
            String object = result.get().objectName();
            if (printoutRepository.findByFile(object).isEmpty()) {
                RemoveObjectArgs removeArgs = RemoveObjectArgs.builder().bucket(bucket).object(object).build();
                try {
                    minioClient.removeObject(removeArgs);
                    count++;
                }
                catch (Exception e){
                    log.error("Object: {} cannot be removed from bucket: {}", object, bucket);
                }
            }
        }
        log.info("[CLEANUP] {}-objects removed from bucket: {}", count, bucket);
    }

}
