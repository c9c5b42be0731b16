/*
 * Defines the remote contract of the track recording service and the standard Binder plumbing that
 * carries it between processes. A service exposes an implementation by subclassing Stub, and
 * clients turn the IBinder they receive into an interface with Stub.asInterface. For a remote
 * binder every call goes through Proxy, which packs the arguments into a Parcel and sends it under
 * one of the TRANSACTION codes. Stub.onTransact unpacks it on the service side, calls the matching
 * method and writes the result back. The descriptor token must match on both sides, and the order
 * in which values are written must equal the order in which they are read.
 */
package com.pellerel.velodroidlib.services;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException because a Proxy call may cross a process boundary and the
 * remote side can die or fail mid-call.
 */
public interface ITrackRecordingService extends IInterface {
   void deleteAllTracks() throws RemoteException;

   void endCurrentTrack() throws RemoteException;

   long getRecordingTrackId() throws RemoteException;

   long getRemainingInCurrentInterval() throws RemoteException;

   long getTimeError() throws RemoteException;

   boolean hasRecorded() throws RemoteException;

   boolean isMoving() throws RemoteException;

   boolean isRecording() throws RemoteException;

   boolean isStillValid() throws RemoteException;

   void recordLocation(Location location) throws RemoteException;

   long startNewTrack() throws RemoteException;

   /**
    * Service-side base class: an implementation extends it, supplies the eleven methods, and is
    * returned as the IBinder that clients bind to.
    */
   abstract class Stub extends Binder implements ITrackRecordingService {
      /**
       * Written as the interface token by every Proxy call and checked by every dispatched case in
       * onTransact, so a parcel meant for a different interface is rejected before any method
       * runs.
       */
      private static final String DESCRIPTOR = "com.pellerel.velodroidlib.services.ITrackRecordingService";
      /**
       * These codes are the wire contract between processes; onTransact and the Proxy both use
       * them.
       */
      static final int TRANSACTION_deleteAllTracks = 7;
      static final int TRANSACTION_endCurrentTrack = 5;
      static final int TRANSACTION_getRecordingTrackId = 3;
      static final int TRANSACTION_getRemainingInCurrentInterval = 8;
      static final int TRANSACTION_getTimeError = 11;
      static final int TRANSACTION_hasRecorded = 6;
      static final int TRANSACTION_isMoving = 10;
      static final int TRANSACTION_isRecording = 2;
      static final int TRANSACTION_isStillValid = 9;
      static final int TRANSACTION_recordLocation = 4;
      static final int TRANSACTION_startNewTrack = 1;

      /**
       * Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find it
       * when the caller lives in the same process.
       */
      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Returns null for a null binder, the object itself when it is local, and otherwise a Proxy
       * that marshals each call over the binder.
       */
      public static ITrackRecordingService asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         }

         // A non-null result means the implementation is in this process, so calls go straight to
         // it with no parceling.
         IInterface local = binder.queryLocalInterface(DESCRIPTOR);
         if(local instanceof ITrackRecordingService) {
            return (ITrackRecordingService)local;
         }

         return new Proxy(binder);
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * Each handled case follows the same pattern: check the token, call the implementation,
       * write the no-exception marker, then write the result if there is one, and return true. The
       * reply layout must match what the Proxy reads. For example, isRecording writes the marker
       * and then 1 or 0, and Proxy.isRecording calls readException and then readInt.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case TRANSACTION_startNewTrack: {
            data.enforceInterface(DESCRIPTOR);
            long result = this.startNewTrack();
            reply.writeNoException();
            reply.writeLong(result);
            return true;
         }
         case TRANSACTION_isRecording: {
            data.enforceInterface(DESCRIPTOR);
            boolean result = this.isRecording();
            reply.writeNoException();
            // Parcel has no boolean slot here, so true travels as 1 and false as 0; the Proxy
            // treats any nonzero value as true.
            reply.writeInt(result ? 1 : 0);
            return true;
         }
         case TRANSACTION_getRecordingTrackId: {
            data.enforceInterface(DESCRIPTOR);
            long result = this.getRecordingTrackId();
            reply.writeNoException();
            reply.writeLong(result);
            return true;
         }
         case TRANSACTION_recordLocation: {
            data.enforceInterface(DESCRIPTOR);
            Location location;
            // A leading int flag says whether a Location follows. 0 means the caller passed null,
            // so nothing else is read and the implementation receives null.
            if(data.readInt() != 0) {
               location = Location.CREATOR.createFromParcel(data);
            } else {
               location = null;
            }

            this.recordLocation(location);
            reply.writeNoException();
            return true;
         }
         case TRANSACTION_endCurrentTrack:
            data.enforceInterface(DESCRIPTOR);
            this.endCurrentTrack();
            reply.writeNoException();
            return true;
         case TRANSACTION_hasRecorded: {
            data.enforceInterface(DESCRIPTOR);
            boolean result = this.hasRecorded();
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
         }
         case TRANSACTION_deleteAllTracks:
            data.enforceInterface(DESCRIPTOR);
            this.deleteAllTracks();
            reply.writeNoException();
            return true;
         case TRANSACTION_getRemainingInCurrentInterval: {
            data.enforceInterface(DESCRIPTOR);
            long result = this.getRemainingInCurrentInterval();
            reply.writeNoException();
            reply.writeLong(result);
            return true;
         }
         case TRANSACTION_isStillValid: {
            data.enforceInterface(DESCRIPTOR);
            boolean result = this.isStillValid();
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
         }
         case TRANSACTION_isMoving: {
            data.enforceInterface(DESCRIPTOR);
            boolean result = this.isMoving();
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
         }
         case TRANSACTION_getTimeError: {
            data.enforceInterface(DESCRIPTOR);
            long result = this.getTimeError();
            reply.writeNoException();
            reply.writeLong(result);
            return true;
         }
         // This is the descriptor query Binder uses to ask for the interface name. It is answered
         // with no token check because the caller does not yet know the interface.
         case IBinder.INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
         // Unknown codes fall through to Binder, which handles its own system transactions and
         // returns false for the rest.
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements ITrackRecordingService {
         /**
          * The binder of the remote Stub; every transaction goes through it, and asBinder hands it
          * back.
          */
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public void deleteAllTracks() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               // Flags 0 makes this a two-way call that blocks until the service has written the
               // reply.
               this.mRemote.transact(TRANSACTION_deleteAllTracks, data, reply, 0);
               // Rethrows an exception the service recorded in the reply; after writeNoException
               // it returns normally.
               reply.readException();
            } finally {
               // Recycling in finally means a RemoteException from transact or readException still
               // releases both parcels.
               reply.recycle();
               data.recycle();
            }

         }

         public void endCurrentTrack() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_endCurrentTrack, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Returns the same token that every call writes, so it matches the name the Stub reports
          * for INTERFACE_TRANSACTION.
          */
         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }

         public long getRecordingTrackId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            long result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getRecordingTrackId, data, reply, 0);
               reply.readException();
               // Read only after readException has consumed the status marker, mirroring the stub
               // writing writeNoException before writeLong.
               result = reply.readLong();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public long getRemainingInCurrentInterval() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            long result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getRemainingInCurrentInterval, data, reply, 0);
               reply.readException();
               result = reply.readLong();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public long getTimeError() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            long result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getTimeError, data, reply, 0);
               reply.readException();
               result = reply.readLong();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public boolean hasRecorded() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_hasRecorded, data, reply, 0);
               reply.readException();
               // Decodes the stub's 1/0 encoding; any nonzero int is read as true.
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public boolean isMoving() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_isMoving, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public boolean isRecording() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_isRecording, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public boolean isStillValid() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_isStillValid, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public void recordLocation(Location location) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               // Mirrors the stub's flag check: 1 followed by the Location's own parceled form, or
               // just 0 for null, so a null argument crosses the process intact.
               if(location != null) {
                  data.writeInt(1);
                  location.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               this.mRemote.transact(TRANSACTION_recordLocation, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Same synchronous round trip as the other long getters; the long returned is whatever
          * the service's startNewTrack produced.
          */
         public long startNewTrack() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            long result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_startNewTrack, data, reply, 0);
               reply.readException();
               result = reply.readLong();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }
      }
   }

}
