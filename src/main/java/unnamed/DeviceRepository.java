/*
 * Serves device data to callers as DataRequest objects, each built on demand by a static factory
 * that returns an anonymous BaseDataRequest. Three requests read, write or delete CasDeviceInfo
 * rows and two write or read NoiseCancellingInfo rows through a DbSessionHelper bound to the
 * shared singleton. Three others talk to a device through RemoteDeviceClient: two pack a command
 * with AlarmOutputJNI, Base64-encode it into an XML HcNetTransmitReq and check the reply head, and
 * one asks for a password reset. In each request, get, localRemote, remoteLocal and rawLocal or
 * rawRemote funnel into one private load, save, delete or send method, and both asyncGet variants
 * run that same method on mExecutor. The asyncRemote variants go through the inherited remote()
 * instead, and every async outcome is posted to the listener on the UI thread.
 */
package unnamed;

import android.util.Base64;

import com.hikvision.hikconnect.alarmoutput.AlarmOutputJNI;
import com.hikvision.hikconnect.sdk.exception.HCNetSDKException;
import com.hikvision.hikconnect.sdk.pre.http.bean.device.HcNetTransmitReq;
import com.hikvision.hikconnect.sdk.pre.http.bean.device.HcNetTransmitResp;
import com.hikvision.hikconnect.sdk.pre.http.bean.device.TransmissionResp;
import com.hikvision.hikconnect.sdk.pre.model.device.CasDeviceInfo;
import com.hikvision.hikconnect.sdk.pre.model.device.DeviceAlarmOutputInfo;
import com.hikvision.hikconnect.sdk.pre.model.device.NoiseCancellingInfo;
import com.hikvision.hikconnect.sdk.restful.exception.YSNetSDKException;
import com.hikvision.hikconnect.sdk.util.XmlUtils;
import com.ys.ezdatasource.AsyncFlowListener;
import com.ys.ezdatasource.AsyncListener;
import com.ys.ezdatasource.BaseDataRequest;
import com.ys.ezdatasource.BaseRepository;
import com.ys.ezdatasource.DataRequest;
import com.ys.ezdatasource.From;
import com.ys.ezdatasource.Null;
import com.ys.ezdatasource.db.Dao;
import com.ys.ezdatasource.db.Query;

import java.util.ArrayList;

/**
 * Holds no per-request data; its single instance is used only as the argument given to
 * DbSessionHelper and RemoteDeviceClient.
 */
public class DeviceRepository extends BaseRepository {

  /**
   * Private, so getInstance below is the only way to obtain an instance.
   */
  private DeviceRepository() {
    super();
  }

  private static volatile DeviceRepository instance;

  /**
   * The instance is created on first use by any request below. The check inside the lock stops two
   * threads that both saw null from each building an instance, and volatile lets no thread see it
   * before it is built.
   */
  private static DeviceRepository getInstance() {
    if (instance == null) {
      synchronized (DeviceRepository.class) {
        if (instance == null) {
          instance = new DeviceRepository();
        }
      }
    }
    return instance;
  }

  /**
   * Builds a read-only request for the stored CasDeviceInfo whose deviceSerial column equals the
   * argument. Nothing is queried when the request is built; each entry point that reaches
   * loadLocal runs a fresh select.
   */
  public static DataRequest<CasDeviceInfo, Exception> getCasDeviceInfo(String deviceSerial) {
    return new BaseDataRequest() {
      @Override
      public final Object localRemote() throws Throwable {
        return getResult();
      }

      @Override
      public final Object rawLocal(Object param) {
        return loadLocal();
      }

      // No transaction is opened for this single select. The finally block releases the session
      // whether selectOne returns or throws, and whatever selectOne yields, including any null, is
      // returned unwrapped so each caller applies wrap itself.
      protected final CasDeviceInfo loadLocal() {
        DbSessionHelper dbSessionHelper = new DbSessionHelper(DeviceRepository.getInstance());
        dbSessionHelper.initDbSession();
        try {
          return dbSessionHelper.getDbSession().dao(CasDeviceInfo.class)
            .selectOne(new Query().equalTo("deviceSerial", deviceSerial));
        } finally {
          dbSessionHelper.getDbSession().release();
        }
      }

      // Reached from get and localRemote, so both give the same value as remoteLocal, which does
      // the same read-then-wrap inline.
      private CasDeviceInfo getResult() throws Exception {
        CasDeviceInfo info = loadLocal();
        return (CasDeviceInfo) wrap(info);
      }

      // Goes to the inherited remote() rather than to loadLocal, so this request's remote path
      // does no database work of its own; asyncRemote is its only caller here.
      public final CasDeviceInfo fetchRemote() throws Exception {
        return (CasDeviceInfo) super.remote();
      }

      @Override
      public final void asyncRemote(AsyncListener listener) {
        // The work runs on mExecutor and the outcome is posted with runOnUiThread. The value is
        // held in an effectively final local so the posted Runnable can capture it, and a null
        // listener still lets the work run but drops the outcome.
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              CasDeviceInfo info = fetchRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    // Unlike asyncGet, the remote value is delivered as is, without passing
                    // through wrap, and tagged From.REMOTE.
                    listener.onResult(info, From.REMOTE);
                  }
                });
              }
            } catch (Exception e) {
              // Only Exception and its subclasses are caught; an Error thrown by the work leaves
              // run() on the executor thread and no callback is posted.
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              // The select runs on the worker thread, but wrap is applied later inside the
              // UI-thread Runnable, so in this path wrap runs on the UI thread.
              CasDeviceInfo info = loadLocal();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(wrap(info), From.LOCAL);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncFlowListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              // Same steps as the AsyncListener variant, except the result goes to onLocal, which
              // carries no From tag.
              CasDeviceInfo info = loadLocal();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onLocal(wrap(info));
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      // Passes straight to the inherited behavior, the same code fetchRemote reaches through
      // super.remote().
      @Override
      public final Object remote() throws Throwable {
        return super.remote();
      }

      @Override
      public final Object get() throws Throwable {
        return getResult();
      }

      // Same local-then-wrap value as get, computed inline instead of through getResult.
      @Override
      public final Object remoteLocal() throws Throwable {
        return wrap(loadLocal());
      }
    };
  }

  /**
   * Builds a request that writes deviceInfo with insertOrUpdate. The reference is captured when
   * the request is built but read only when an entry point runs, so changes made to the object in
   * between are what gets saved, and every call writes it again.
   */
  public static DataRequest<Null, Exception> saveCasDeviceInfo(CasDeviceInfo deviceInfo) {
    return new BaseDataRequest() {
      @Override
      public final Object rawLocal(Object param) {
        return saveLocal();
      }

      @Override
      public final Object remoteLocal() throws Throwable {
        return getResult();
      }

      // Runs insertOrUpdate in one transaction. Any Throwable rolls it back and is rethrown, so a
      // caller sees success only when the row was written.
      protected final Null saveLocal() {
        DbSessionHelper dbSessionHelper = new DbSessionHelper(DeviceRepository.getInstance());
        dbSessionHelper.initDbSession();
        // The transaction starts after initDbSession and before the write, so the commit or
        // rollback below covers exactly the one insertOrUpdate.
        dbSessionHelper.getDbSession().beginTransaction();
        try {
          dbSessionHelper.getDbSession().dao(CasDeviceInfo.class).insertOrUpdate(deviceInfo);
          dbSessionHelper.getDbSession().commit();
        } catch (Throwable e) {
          dbSessionHelper.getDbSession().rollback();
          // The plain rethrow compiles without a throws clause because the try body can throw only
          // unchecked exceptions, so the caller receives the original RuntimeException or Error.
          throw e;
        } finally {
          dbSessionHelper.getDbSession().release();
        }
        return Null.INSTANCE;
      }

      // Used by get and remoteLocal; localRemote repeats the same two steps inline.
      private Null getResult() throws Exception {
        saveLocal();
        return Null.INSTANCE;
      }

      // Only asyncRemote calls this, and it goes to the inherited remote(), not to saveLocal.
      public final Null fetchRemote() throws Exception {
        return (Null) super.remote();
      }

      @Override
      public final void asyncRemote(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              fetchRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    // The value sent is fixed at Null.INSTANCE, so whatever the inherited remote()
                    // returned is discarded and success means only that it did not throw.
                    listener.onResult(Null.INSTANCE, From.REMOTE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              // The save commits and releases its session on the worker thread before the
              // UI-thread callback is posted, so onResult always follows a finished transaction.
              saveLocal();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(Null.INSTANCE, From.LOCAL);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncFlowListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              saveLocal();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onLocal(Null.INSTANCE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final Object remote() throws Throwable {
        return super.remote();
      }

      @Override
      public final Object get() throws Throwable {
        return getResult();
      }

      @Override
      public final Object localRemote() throws Throwable {
        saveLocal();
        return Null.INSTANCE;
      }
    };
  }

  /**
   * Builds a request that removes the stored CasDeviceInfo for deviceSerial, using the same
   * transaction, rollback and release pattern as saveCasDeviceInfo.
   */
  public static DataRequest<Null, Exception> deleteCasDeviceInfo(String deviceSerial) {
    return new BaseDataRequest() {
      @Override
      public final Object rawLocal(Object param) {
        return deleteLocal();
      }

      @Override
      public final Object remoteLocal() throws Throwable {
        return getResult();
      }

      // The lookup and the delete share one transaction. If no row matches deviceSerial, delete
      // receives null. Any throw is rolled back and rethrown to the caller.
      protected final Null deleteLocal() {
        DbSessionHelper dbSessionHelper = new DbSessionHelper(DeviceRepository.getInstance());
        dbSessionHelper.initDbSession();
        dbSessionHelper.getDbSession().beginTransaction();
        try {
          Dao<CasDeviceInfo> dao = dbSessionHelper.getDbSession().dao(CasDeviceInfo.class);
          dao.delete(dao.selectOne(new Query().equalTo("deviceSerial", deviceSerial)));
          dbSessionHelper.getDbSession().commit();
        } catch (Throwable e) {
          dbSessionHelper.getDbSession().rollback();
          throw e;
        } finally {
          dbSessionHelper.getDbSession().release();
        }
        return Null.INSTANCE;
      }

      private Null getResult() throws Exception {
        deleteLocal();
        return Null.INSTANCE;
      }

      public final Null fetchRemote() throws Exception {
        return (Null) super.remote();
      }

      @Override
      public final void asyncRemote(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              // The fetchRemote value is ignored; only whether the inherited remote() threw
              // decides between onResult and onError.
              fetchRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(Null.INSTANCE, From.REMOTE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              // The delete and its commit finish on the worker thread, so any work done in the
              // listener's onResult runs after the transaction has ended.
              deleteLocal();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(Null.INSTANCE, From.LOCAL);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncFlowListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              deleteLocal();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onLocal(Null.INSTANCE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final Object remote() throws Throwable {
        return super.remote();
      }

      @Override
      public final Object get() throws Throwable {
        return getResult();
      }

      // Same as get: one deleteLocal call, then Null.INSTANCE.
      @Override
      public final Object localRemote() throws Throwable {
        deleteLocal();
        return Null.INSTANCE;
      }
    };
  }

  /**
   * Builds a request that asks the device, in two transmit round trips, how many alarm outputs it
   * has and which of them are on, then returns one DeviceAlarmOutputInfo per output. Nothing is
   * read from or written to the database; each get, localRemote, remoteLocal, rawRemote or
   * asyncGet call contacts the device again.
   */
  public static DataRequest<ArrayList<DeviceAlarmOutputInfo>, Exception> getAlarmOutputs(
    String deviceSerial, String deviceKey) {
    return new BaseDataRequest() {
      @Override
      public final Object rawRemote(Object param) throws Throwable {
        return loadRemote();
      }

      @Override
      public final Object remoteLocal() throws Throwable {
        return getResult();
      }

      // Both round trips use the same envelope: JNI-built bytes are Base64-encoded into
      // HcNetTransmitReq.content, serialized with XmlUtils.toXml, sent with transmit(deviceSerial,
      // body, 18691), and the reply's data is parsed into HcNetTransmitResp whose content is
      // Base64-decoded. The count must come first because it sizes enableAlarm and bounds the bit
      // loop.
      protected final ArrayList<DeviceAlarmOutputInfo> loadRemote() throws Exception {
        // A new client is made on each call, and execute() hands back the reply directly, so this
        // method runs synchronously on whatever thread calls it; the async entry points move it to
        // mExecutor.
        RemoteDeviceClient deviceClient = new RemoteDeviceClient(DeviceRepository.getInstance());
        // 查询有多少路报警
        int nAlarmCount = 0;
        {
          // 1.发透传请求查询能力
          byte[] bytAbilityReq =
            AlarmOutputJNI.createGetAbilityReq(deviceKey);
          HcNetTransmitReq abilityTransmitReq =
            new HcNetTransmitReq();
          // Base64.DEFAULT output contains line terminators; the replies below are decoded with
          // the same flag.
          abilityTransmitReq.content = Base64.encodeToString(bytAbilityReq, Base64.DEFAULT);
          String reqBody = XmlUtils.toXml(abilityTransmitReq);
          TransmissionResp transmissionResp =
            deviceClient.api.transmit(deviceSerial,
              reqBody, 18691).execute();
          HcNetTransmitResp transmitResp = XmlUtils.fromXml(transmissionResp.data,
            HcNetTransmitResp.class);
          // 2. 处理透传结果
          // 把结果通过jni解析
          byte[] bytTransmitRespData =
            Base64.decode(transmitResp.content, Base64.DEFAULT);
          // The head check runs on the raw decoded bytes, and any value other than 1 becomes an
          // HCNetSDKException with an empty message and that value as its code, so the XML part of
          // a rejected reply is never read.
          int nHeadResult = AlarmOutputJNI.analyzeHeadResp(bytTransmitRespData);
          if (nHeadResult != 1) {
            // 解析失败，抛出异常
            throw new HCNetSDKException("", nHeadResult);
          }
          // 从结果中截取xml部分，读取报警输出路数
          String strResult = new String(Base64.decode(transmitResp.content, Base64.DEFAULT));
          // The content is decoded a second time into a String with the platform default charset
          // and cut at the first "<?xml". If the marker is missing, indexOf gives -1 and
          // substring(-1) throws StringIndexOutOfBoundsException, which reaches the caller like
          // any other failure.
          int index = strResult.indexOf("<?xml");
          strResult = strResult.substring(index);
          // parseInt throws NumberFormatException for a null or non-numeric value. A negative
          // count is clamped to 0: for example -2 gives 0, an empty enableAlarm and an empty
          // result list, though the second request is still sent.
          nAlarmCount = Math.max(0, Integer.parseInt(XmlUtils.getNodeValue(strResult, "AlarmOutPortNum")));
        }
        // 查询报警的使能
        int[] enableAlarm = new int[nAlarmCount];
        {
          // 1.发透传请求查询报警输出状态
          byte[] bytAlarmOutputReq = AlarmOutputJNI.createGetAlarmOutputReq(deviceKey);
          // The second round trip repeats the first envelope with the alarm-output query in place
          // of the ability query, and its head is checked the same way even when nAlarmCount is 0.
          HcNetTransmitReq alarmOutputTransmitReq = new HcNetTransmitReq();
          alarmOutputTransmitReq.content = Base64.encodeToString(bytAlarmOutputReq, Base64.DEFAULT);
          String reqBody = XmlUtils.toXml(alarmOutputTransmitReq);
          TransmissionResp transmissionResp = deviceClient.api.transmit(deviceSerial,
              reqBody, 18691)
              .execute();
          HcNetTransmitResp transmitResp = XmlUtils.fromXml(transmissionResp.data, HcNetTransmitResp.class);

          // 2. 处理透传结果，转换为全部报警
          // 把结果通过jni解析
          byte[] bytTransmitRespData = Base64.decode(transmitResp.content, Base64.DEFAULT);
          int nHeadResult = AlarmOutputJNI.analyzeHeadResp(bytTransmitRespData);
          if (nHeadResult != 1) {
            // 解析失败，抛出异常
            throw new HCNetSDKException("", nHeadResult);
          }
          // With no outputs the status bits are not parsed at all, so the empty enableAlarm is
          // never touched.
          if (nAlarmCount > 0) {
            int nAlarmResult =
              AlarmOutputJNI.analyzeGetAlarmOutputResp(Base64.decode(transmitResp.content, Base64.DEFAULT));
            // 按位移动，判断哪些alarm有效
            char[] alarmstatus = Integer.toBinaryString(nAlarmResult).toCharArray();
            // Integer.toBinaryString puts the highest set bit first, so characters are read from
            // the end and bit 0 maps to output 0. For example 5 gives "101": outputs 0 and 2 are
            // on and output 1 is off; with nAlarmCount 4, output 3 keeps the default 0 because the
            // string has only three characters. A result of 0 gives "0" and leaves every entry 0.
            for (int i = 0; i < alarmstatus.length && i < nAlarmCount; i++) {
              enableAlarm[i] = Integer.parseInt(String.valueOf(alarmstatus[alarmstatus.length - (i + 1)]));
            }
          }
        }

        // One entry per index from 0 to nAlarmCount - 1; the list length comes from the ability
        // reply, not from the length of the bit string.
        ArrayList<DeviceAlarmOutputInfo> outport = new ArrayList<>();
        for (int outportIndex = 0; outportIndex < nAlarmCount; outportIndex++) {
          // 取得报警名称
          String strAlarmName =
            AppContextHolder.getInstance()
              .context
              .getResources()
              .getString(ResourceIds.StringIds.kAlarmOutput);
          // 报警名称由UI资源的字符串和对应的顺序组成
          int nAlarmIndex = outportIndex + 1;
          // The displayed number is one-based while the index stored in the object stays
          // zero-based; with a resource text T, output index 0 is named "T 1" and index 2 "T 3".
          String alarmName = strAlarmName + " " + nAlarmIndex;
          // The second constructor argument is always true here, and the flag after it is true
          // only when the matching status bit was 1.
          outport.add(new DeviceAlarmOutputInfo(outportIndex, true,
              enableAlarm[outportIndex]==1, alarmName));
        }

        return outport;
      }

      // Used by get and remoteLocal; each call repeats both device round trips, since no list is
      // kept between calls.
      private ArrayList<DeviceAlarmOutputInfo> getResult() throws Exception {
        return (ArrayList) wrap(loadRemote());
      }

      public final ArrayList<DeviceAlarmOutputInfo> fetchRemote() throws Exception {
        return (ArrayList) super.remote();
      }

      @Override
      public final void asyncRemote(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              ArrayList<DeviceAlarmOutputInfo> list = fetchRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(list, From.REMOTE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              // The device round trips run on the worker thread and the list is wrapped later on
              // the UI thread; unlike the database requests, this asyncGet tags its result
              // From.REMOTE because loadRemote is its only source.
              ArrayList<DeviceAlarmOutputInfo> list = loadRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(wrap(list), From.REMOTE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncFlowListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              ArrayList<DeviceAlarmOutputInfo> list = loadRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    // The flow listener hears onRemote rather than onLocal, matching the remote
                    // source.
                    listener.onRemote(wrap(list));
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final Object remote() throws Throwable {
        return super.remote();
      }

      @Override
      public final Object get() throws Throwable {
        return getResult();
      }

      @Override
      public final Object localRemote() throws Throwable {
        return wrap(loadRemote());
      }
    };
  }

  /**
   * Builds a request that switches one alarm output on or off: outportNum and the enabled flag,
   * sent as 1 or 0, go into the JNI-built command together with deviceKey. Nothing beyond the
   * reply head is read, and no database row is changed.
   */
  public static DataRequest<Null, Exception> setAlarmOutput(String deviceSerial,
                                                            final int outportNum, boolean enabled, String deviceKey) {
    return new BaseDataRequest() {
      @Override
      public final Object rawRemote(Object param) throws Throwable {
        return sendRemote();
      }

      @Override
      public final Object remoteLocal() throws Throwable {
        return getResult();
      }

      // Uses the same transmit envelope as getAlarmOutputs; a head value other than 1 raises
      // HCNetSDKException carrying that value, and any other outcome returns Null.INSTANCE.
      protected final Null sendRemote() throws Exception {
        RemoteDeviceClient deviceClient = new RemoteDeviceClient(DeviceRepository.getInstance());
        {
          // 1. 用JNI转换透传命令
          byte[] bytSetAlarmOutputReq = AlarmOutputJNI.createSetAlarmOutputReq(deviceKey, outportNum, enabled ? 1 : 0);
          // 2. 发透传请求
          HcNetTransmitReq transmitReq = new HcNetTransmitReq();
          transmitReq.content = Base64.encodeToString(bytSetAlarmOutputReq, Base64.DEFAULT);
          String reqBody = XmlUtils.toXml(transmitReq);
          TransmissionResp transmissionResp = deviceClient.api.transmit(deviceSerial,
              reqBody, 18691)
              .execute();
          // 3. 处理透传结果
          HcNetTransmitResp hcNetTransmitResp = XmlUtils.fromXml(transmissionResp.data, HcNetTransmitResp.class);
          // 把结果通过jni解析
          byte[]bytTransmitRespData = Base64.decode(hcNetTransmitResp.content, Base64.DEFAULT);
          int nHeadResult = AlarmOutputJNI.analyzeHeadResp(bytTransmitRespData);
          if (nHeadResult != 1) {
            // 解析失败，抛出异常
            throw new HCNetSDKException("", nHeadResult);
          }
        }

        return Null.INSTANCE;
      }

      private Null getResult() throws Exception {
        sendRemote();
        return Null.INSTANCE;
      }

      public final Null fetchRemote() throws Exception {
        return (Null) super.remote();
      }

      @Override
      public final void asyncRemote(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              fetchRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(Null.INSTANCE, From.REMOTE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              // The device call runs on the worker thread, and success is posted with From.REMOTE
              // since no local data is involved.
              sendRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(Null.INSTANCE, From.REMOTE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncFlowListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              sendRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onRemote(Null.INSTANCE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final Object remote() throws Throwable {
        return super.remote();
      }

      @Override
      public final Object get() throws Throwable {
        return getResult();
      }

      @Override
      public final Object localRemote() throws Throwable {
        sendRemote();
        return Null.INSTANCE;
      }
    };
  }

  /**
   * Builds a request that calls resetDevicePwd for deviceSerial. Its error type is
   * YSNetSDKException rather than Exception, and that narrower type is what the async variants
   * below catch.
   */
  public static DataRequest<Null, YSNetSDKException> resetDevicePassword(
      String deviceSerial) {
    return new BaseDataRequest() {
      @Override
      public final Object rawRemote(Object param) throws Throwable {
        return sendRemote();
      }

      @Override
      public final Object remoteLocal() throws Throwable {
        return getResult();
      }

      protected final Null sendRemote() throws YSNetSDKException {
        RemoteDeviceClient deviceClient = new RemoteDeviceClient(DeviceRepository.getInstance());
        // The reply object from execute() is discarded, so success means only that no
        // YSNetSDKException was thrown; this path has no JNI command, Base64 envelope or head
        // check.
        deviceClient.api.resetDevicePwd(deviceSerial).execute();
        return Null.INSTANCE;
      }

      private Null getResult() throws YSNetSDKException {
        sendRemote();
        return Null.INSTANCE;
      }

      public final Null fetchRemote() throws YSNetSDKException {
        return (Null) super.remote();
      }

      @Override
      public final void asyncRemote(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              fetchRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(Null.INSTANCE, From.REMOTE);
                  }
                });
              }
            } catch (YSNetSDKException e) {
              // Only YSNetSDKException is caught here; any unchecked exception leaves run() on the
              // executor thread and no callback is posted.
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              sendRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(Null.INSTANCE, From.REMOTE);
                  }
                });
              }
            } catch (YSNetSDKException e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncFlowListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              sendRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onRemote(Null.INSTANCE);
                  }
                });
              }
            } catch (YSNetSDKException e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final Object remote() throws Throwable {
        return super.remote();
      }

      @Override
      public final Object get() throws Throwable {
        return getResult();
      }

      @Override
      public final Object localRemote() throws Throwable {
        sendRemote();
        return Null.INSTANCE;
      }
    };
  }

  /**
   * Builds a request that stores a NoiseCancellingInfo with the same transaction, rollback and
   * release pattern as saveCasDeviceInfo. generateKey is called on the captured object every time
   * an entry point runs, so two get calls call it twice on the same instance.
   */
  public static DataRequest<Null, Exception> saveNoiseCancelling(NoiseCancellingInfo info) {
    return new BaseDataRequest() {
      @Override
      public final Object rawLocal(Object param) {
        return saveLocal();
      }

      @Override
      public final Object remoteLocal() throws Throwable {
        return getResult();
      }

      protected final Null saveLocal() {
        DbSessionHelper dbSessionHelper = new DbSessionHelper(DeviceRepository.getInstance());
        dbSessionHelper.initDbSession();
        dbSessionHelper.getDbSession().beginTransaction();
        try {
          // generateKey runs before insertOrUpdate, so the save sees the generated key. A null
          // info skips it and is passed on as is. Any throw from the save is rolled back and
          // rethrown to the caller.
          if (info != null) {
            info.generateKey();
          }
          dbSessionHelper.getDbSession().dao(NoiseCancellingInfo.class).insertOrUpdate(info);
          dbSessionHelper.getDbSession().commit();
        } catch (Throwable e) {
          dbSessionHelper.getDbSession().rollback();
          throw e;
        } finally {
          dbSessionHelper.getDbSession().release();
        }
        return Null.INSTANCE;
      }

      private Null getResult() throws Exception {
        saveLocal();
        return Null.INSTANCE;
      }

      public final Null fetchRemote() throws Exception {
        return (Null) super.remote();
      }

      @Override
      public final void asyncRemote(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              fetchRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(Null.INSTANCE, From.REMOTE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              // The save has committed and released its session before the UI-thread callback is
              // posted; a rolled-back failure goes to onError instead.
              saveLocal();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(Null.INSTANCE, From.LOCAL);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncFlowListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              saveLocal();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onLocal(Null.INSTANCE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final Object remote() throws Throwable {
        return super.remote();
      }

      @Override
      public final Object get() throws Throwable {
        return getResult();
      }

      @Override
      public final Object localRemote() throws Throwable {
        saveLocal();
        return Null.INSTANCE;
      }
    };
  }


  /**
   * Builds a request that reads the level stored for one deviceSerial and channelNo pair, falling
   * back to 3; no remote lookup is made by any entry point except asyncRemote, which goes through
   * the inherited remote().
   */
  public static DataRequest<Integer, Exception> getNoiseCancellingLevel(String deviceSerial, int channelNo) {
    return new BaseDataRequest() {
      @Override
      public final Object localRemote() throws Throwable {
        return getResult();
      }

      @Override
      public final Object rawLocal(Object param) {
        return loadLocal();
      }

      protected final Integer loadLocal() {
        DbSessionHelper dbSessionHelper = new DbSessionHelper(DeviceRepository.getInstance());
        dbSessionHelper.initDbSession();
        // level starts null but is assigned before the commit, and the only way out of the try
        // without assigning it is a throw, so a returned value is never null; getResult and
        // remoteLocal rely on this when they call intValue().
        dbSessionHelper.getDbSession().beginTransaction();
        Integer level = null;
        try {
          // The result is the stored level when it is 0 or more, and 3 otherwise. A stored -1 or
          // no row for this serial and channel gives 3, while a stored 5 gives 5. When the query
          // itself throws, that Throwable is rolled back and rethrown to the caller.
          NoiseCancellingInfo noiseCancellingInfo = dbSessionHelper.getDbSession().dao(NoiseCancellingInfo.class)
                          .selectOne(new Query().equalTo("deviceSerial", deviceSerial).equalTo("channelNo", channelNo));
          // 未保存或等级无效时默认为3
          level = noiseCancellingInfo != null && noiseCancellingInfo.getLevel() >= 0 ? noiseCancellingInfo.getLevel() : 3;
          dbSessionHelper.getDbSession().commit();
        } catch (Throwable e) {
          dbSessionHelper.getDbSession().rollback();
          throw e;
        } finally {
          dbSessionHelper.getDbSession().release();
        }
        return level;
      }

      private Integer getResult() throws Exception {
        // intValue() unboxes the level and passing it to wrap boxes it again, so a stored 5 comes
        // back as Integer 5 from get, localRemote and remoteLocal alike.
        return (Integer) wrap(loadLocal().intValue());
      }

      public final Integer fetchRemote() throws Exception {
        return (Integer) super.remote();
      }

      @Override
      public final void asyncRemote(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              // The inherited remote() result is cast to Integer and unboxed into an int; a null
              // there would throw NullPointerException, which the catch below treats like any
              // other Exception and sends to onError.
              int level = fetchRemote();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(level, From.REMOTE);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              // The Integer from loadLocal is unboxed into a primitive for the Runnable to
              // capture, then boxed again when it is passed to wrap on the UI thread.
              int level = loadLocal();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onResult(wrap(level), From.LOCAL);
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final void asyncGet(AsyncFlowListener listener) {
        mExecutor.execute(new Runnable() {
          @Override
          public final void run() {
            try {
              int level = loadLocal();
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onLocal(wrap(level));
                  }
                });
              }
            } catch (Exception e) {
              if (listener != null) {
                runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    listener.onError(e);
                  }
                });
              }
            }
          }
        });
      }

      @Override
      public final Object remote() throws Throwable {
        return super.remote();
      }

      @Override
      public final Object get() throws Throwable {
        return getResult();
      }

      // Same value as get: the local level, unboxed and then passed through wrap.
      @Override
      public final Object remoteLocal() throws Throwable {
        return wrap(loadLocal().intValue());
      }
    };
  }

}
