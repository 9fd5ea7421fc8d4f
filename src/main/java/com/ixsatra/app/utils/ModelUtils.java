/*
 * Routes generic Model operations to the matching typed store in the FaDataStores singleton and
 * removes an asset from a job. findModel dispatches on a simple class name, and reloadModel and
 * saveModel dispatch on the runtime type, all over the same eight model kinds. removeAssetFromJob
 * first uses allAccomplishedDeletable to check that every accomplished record for the job and
 * asset may be deleted. It then deletes those records and, when needed, clears the job's own asset
 * reference, all in one database transaction.
 */
package com.ixsatra.app.utils;

import android.database.sqlite.SQLiteDatabase;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.data.stores.JobStoreFactory;

import java.util.Iterator;

public class ModelUtils {
    public static boolean allAccomplishedDeletable(Job job, Asset a) {
        boolean allDeletable = true;
        // The asset uuid is passed as the code argument of findByJobAndCode, so this visits every
        // accomplished record of this job for this asset.
        Iterator<Accomplished> iter = FaDataStores.getInstance().accomplishedStore.findByJobAndCode(job.getUuid(), a.getUuid());

        while (iter.hasNext()) {
            Accomplished acc = iter.next();
            FormHelper.AccomplishedDeletability ad =
                    FormHelper.getAccomplishedDeletability(acc.getTask(), job, acc);
            boolean accDeletable = ad == FormHelper.AccomplishedDeletability.CAN_DELETE;
            // The non-short-circuit & still checks every record after a false. An empty iterator
            // leaves the result true.
            allDeletable = allDeletable & accDeletable;
        }
        return allDeletable;
    }

    /**
     * A job is editable when it has no asset of its own, or when the settings allow multiple
     * assets on a job.
     */
    public static boolean canEditJob(Job job) {
        return StringUtils.isBlank(job.getAssetRef())
                || FAApplication.getSettings().canEnableMultipleAssetsOnJob();
    }

    /**
     * modelName must be non-null and equal a simple class name exactly, for example "Job". Unknown
     * names, and uuids the store does not hold, give null.
     */
    public static Model findModel(String modelName, String uuid){
        FaDataStores dataStores = FaDataStores.getInstance();
        if (modelName.equals(Accomplished.class.getSimpleName())){
            return dataStores.accomplishedStore.get(uuid);
        }else if(modelName.equals(Asset.class.getSimpleName())){
            return dataStores.assetStore.get(uuid);
        }else if(modelName.equals(Job.class.getSimpleName())){
            return dataStores.jobStore.get(uuid);
        }else if(modelName.equals(Item.class.getSimpleName())){
            return dataStores.itemStore.get(uuid);
        }else if(modelName.equals(Contact.class.getSimpleName())){
            return dataStores.contactStore.get(uuid);
        }else if(modelName.equals(Customer.class.getSimpleName())) {
            return dataStores.customerStore.get(uuid);
        }else if(modelName.equals(Location.class.getSimpleName())) {
            return dataStores.locationStore.get(uuid);
        }else if(modelName.equals(TimeSlot.class.getSimpleName())) {
            return dataStores.timeSlotStore.get(uuid);
        }

        return null;
    }

    /**
     * Re-reads the model by uuid from the store for its runtime type. A null reload, or an
     * unrecognised type, returns the model passed in, so the result is null only when the argument
     * is null.
     */
    public static Model reloadModel(Model model){
        FaDataStores dataStores = FaDataStores.getInstance();
        Model modelAfterReload = null;
        if (model instanceof Accomplished){
            modelAfterReload = dataStores.accomplishedStore.get(model.getUuid());
        }else if(model instanceof Asset){
            modelAfterReload = dataStores.assetStore.get(model.getUuid());
        }else if(model instanceof Job){
            modelAfterReload = dataStores.jobStore.get(model.getUuid());
            if (modelAfterReload == null) {
                // A job missing from the main store is looked up in the store from
                // JobStoreFactory.createJobStore(true) before falling back to the passed instance.
                modelAfterReload = JobStoreFactory.createJobStore(true).get(model.getUuid());
            }
        }else if(model instanceof Item){
            modelAfterReload = dataStores.itemStore.get(model.getUuid());
        }else if(model instanceof Contact){
            modelAfterReload = dataStores.contactStore.get(model.getUuid());
        }else if(model instanceof Customer) {
            modelAfterReload = dataStores.customerStore.get(model.getUuid());
        }else if(model instanceof Location) {
            modelAfterReload = dataStores.locationStore.get(model.getUuid());
        }else if(model instanceof TimeSlot) {
            modelAfterReload = dataStores.timeSlotStore.get(model.getUuid());
        }else{
            modelAfterReload = model;
        }
        if (modelAfterReload == null && model != null) modelAfterReload = model;
        return modelAfterReload;
    }

    public static boolean removeAssetFromJob(Job job, Asset asset) {
        if (!allAccomplishedDeletable(job, asset)) {
            // Returns before opening a transaction, so a blocked removal changes nothing.
            return false;
        }

        boolean success = false;

        SQLiteDatabase db = FAApplication.getDatabase();
        // Commits only if setTransactionSuccessful ran. On a failed save or a thrown exception,
        // endTransaction in the finally block rolls back the deletions too.
        db.beginTransaction();
        try {
            //Delete the accomplishments
            FaDataStores dataStores = FaDataStores.getInstance();
            dataStores.accomplishedStore.deleteForJobAsset(job, asset);

            // The deletion returns no status, so success starts true; when the asset is not the
            // job's own asset, the deletion alone is committed.
            success = true;
            if (asset.getUuid().equals(job.getAssetRef())) {
                //Clear the job's own asset reference
                job.setAssetRef(null);
                // A failed job save makes success false, which also undoes the accomplished
                // deletions above.
                success = dataStores.jobStore.save(job);
            }

            if (success) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Returns false for a null model or an unrecognised type; otherwise it returns the typed
     * store's save result.
     */
    public static boolean saveModel(Model model){
        FaDataStores dataStores = FaDataStores.getInstance();
        if (model instanceof Accomplished){
            return dataStores.accomplishedStore.save((Accomplished) model);
        }else if(model instanceof Asset){
            return dataStores.assetStore.save((Asset) model);
        }else if(model instanceof Job){
            return dataStores.jobStore.save((Job) model);
        }else if(model instanceof Item){
            return dataStores.itemStore.save((Item) model);
        }else if(model instanceof Contact){
            return dataStores.contactStore.save((Contact) model);
        }else if(model instanceof Customer) {
            return dataStores.customerStore.save((Customer) model);
        }else if(model instanceof Location) {
            return dataStores.locationStore.save((Location) model);
        }else if(model instanceof TimeSlot) {
            return dataStores.timeSlotStore.save((TimeSlot) model);
        }
        return false;
    }
}
