/*
 * Represents one animation layer that is read from an XML element, keeps its transform key frames
 * and masks, and draws itself on an Android Canvas at a progress between 0 and 1. load fills the
 * fields and the nested source, mask and transform objects. setResources then supplies the canvas
 * and the timeline settings that the drawing and outline methods read, and addChild stores the
 * layer that getParent returns, which those methods cast to Composite. At draw time applyTransform
 * interpolates the transform key frames and combines them with an optional parent layer's
 * transform and the view matrix. It then either fills the combined mask outline with a solid
 * paint, optionally matted, or hands drawing to a layer named by the source. update goes the other
 * way, writing a Transform back into the key frames through setTransform.
 */
package anim.curve;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Defines an AE AVLayer. */
public class AvLayer implements PathSource {

  /** Layer id. */
  public int layerId;

  /** Layer name. */
  public String name;

  /** In point. */
  public float inPoint;

  /** Out point. */
  public float outPoint;

  /** Matte id. */
  public int matteId;

  /** Matte type. */
  public MatteType matteType;

  /** Visible flag. */
  public boolean visible;

  /** Parent layer id. -1 for none. */
  public int parentId;

  /** Layer type. */
  public LayerType layerType;

  /** Expression enabled. */
  public boolean expressionEnabled;

  /** Media source associated this layer. */
  public MediaSource source;

  /** Mask array. */
  public List<MaskAnimator> masks = new ArrayList<MaskAnimator>();

  /** Transform key frames. */
  public KeyFrameSet transform;

  /** Whether the cached mask path may be reused instead of being rebuilt. */
  public boolean singleMaskPath;

  /** Paint for solid sources. */
  public Paint paint = null;

  /** Handler to canvas to enable drawing. */
  public Canvas canvas;

  /** Canvas info. */
  public CanvasSettings timeline;

  /** Cached mask geometry generated from single frame. */
  public Path cachedMaskPath = null;

  /** Parent of this layer. */
  public Layer2 parent;

  // -------------------------------------------------------------------------
  // overridden methods from PathSource
  // -------------------------------------------------------------------------

  @Override
  public LayerType getCurve() {
    // Reports the stored layer type; load accepts only the "AVLayer" type, so after a successful
    // load this is LT_AV.
    return layerType;
  }

  /**
   * A layer has no children: the count is zero and getChildAt and getSibling both return null, so
   * tree walks stop here.
   */
  @Override
  public int getChildCount() {
    return 0;
  }

  @Override
  public Layer2 getChildAt(int index) {
    return null;
  }

  @Override
  public Layer2 getSibling(int index) {
    return null;
  }

  /**
   * Writes the given Transform into the key frames at the time that progress maps to. A null value
   * or a progress outside 0 to 1 gives E_INVALIDARG. Time is farPlane / 1000 * progress, so a far
   * plane of 4000 and progress 0.5 give time 2; progress 0 or no timeline gives time 0. Components
   * are written anchor, scale, rotation, then position, and the first failure stops the chain and
   * is returned.
   */
  @Override
  public HResult update(float progress, Transform value) {
    if (null != value) {
      float time = 0.0f;
      if (!(progress < 0.0f) && !(progress > 1.0f)) {
        if (progress > 0.0f && null != timeline) {
          time = timeline.getFarPlane() / 1000.0f * progress;
        }
        HResult hr = setTransform(time, KeyFrameType.KT_ANCHORPOINT, value);
        if (HResult.failed(hr)) {
          logError("setItemTransform, failed to _setTransform(KT_ANCHORPOINT)");
        } else {
          hr = setTransform(time, KeyFrameType.KT_SCALE, value);
          if (HResult.failed(hr)) {
            logError("setItemTransform, failed to _setTransform(KT_SCALE)");
          } else {
            // Once rotation succeeds, positions are written as one combined key-frame list when
            // the layer already has combined position keys, and otherwise as separate X, Y and Z
            // lists.
            hr = setTransform(time, KeyFrameType.KT_ROTATION, value);
            if (HResult.failed(hr)) {
              logError("setItemTransform, failed to _setTransform(KT_ROTATION)");
            } else if (transform.positions.size() > 0) {
              // combined position key frames
              hr = setTransform(time, KeyFrameType.KT_POSITION, value);
              if (HResult.failed(hr)) {
                logError("setItemTransform, failed to _setTransform(KT_POSITION)");
              }
            } else {
              // separated position key frames
              hr = setTransform(time, KeyFrameType.KT_POSITIONX, value);
              if (HResult.failed(hr)) {
                logError("setItemTransform, failed to _setTransform(KT_POSITIONX)");
              } else {
                hr = setTransform(time, KeyFrameType.KT_POSITIONY, value);
                if (HResult.failed(hr)) {
                  logError("setItemTransform, failed to _setTransform(KT_POSITIONY)");
                } else {
                  hr = setTransform(time, KeyFrameType.KT_POSITIONZ, value);
                  if (HResult.failed(hr)) {
                    logError("setItemTransform, failed to _setTransform(KT_POSITIONZ)");
                  }
                }
              }
            }
          }
        }
        // hr holds the result of the last attempted step, which is the failing one if any step
        // failed.
        return hr;
      }
    }
    return HResult.E_INVALIDARG;
  }

  /**
   * Reads the layer from its XML element. Every attribute read here is required: an empty or
   * absent one returns E_FAIL at once, leaving the fields read before it already set. getAttribute
   * gives an empty string for an absent attribute, which TextUtils.isEmpty catches.
   */
  @Override
  public HResult load(Element xmlLayer) {
    if (null == xmlLayer) {
      return HResult.E_INVALIDARG;
    }

    HResult hr = HResult.S_OK;

    // Id
    {
      String attribute = xmlLayer.getAttribute("Id");
      if (TextUtils.isEmpty(attribute)) {
        logDebug("load(), failed to parse attribute \"Id\"");
        return HResult.E_FAIL;
      } else {
        layerId = Integer.parseInt(attribute);
        logDebug("load(), id \"%d\"", layerId);
      }
    }

    // Name
    {
      String attribute = xmlLayer.getAttribute("Name");
      if (TextUtils.isEmpty(attribute)) {
        logDebug("load(), failed to parse attribute \"Name\"");
        return HResult.E_FAIL;
      } else {
        name = attribute;
        logDebug("load(), name \"%s\"", name);
      }
    }

    // InPoint
    {
      String attribute = xmlLayer.getAttribute("inPoint");
      if (TextUtils.isEmpty(attribute)) {
        logDebug("load(), failed to parse attribute \"inPoint\"");
        return HResult.E_FAIL;
      } else {
        inPoint = Float.parseFloat(attribute);
        logDebug("load(), inPoint \"%f\"", inPoint);
      }
    }

    // OutPoint
    {
      String attribute = xmlLayer.getAttribute("outPoint");
      if (TextUtils.isEmpty(attribute)) {
        logDebug("load(), failed to parse attribute \"outPoint\"");
        return HResult.E_FAIL;
      } else {
        outPoint = Float.parseFloat(attribute);
        logDebug("load(), outPoint \"%f\"", outPoint);
      }
    }

    // MatteId
    {
      String attribute = xmlLayer.getAttribute("MatteId");
      if (TextUtils.isEmpty(attribute)) {
        logDebug("load(), failed to parse attribute \"MatteId\"");
        return HResult.E_FAIL;
      } else {
        matteId = Integer.parseInt(attribute);
        logDebug("load(), matteId \"%d\"", matteId);
      }
    }

    // MatteType
    {
      String attribute = xmlLayer.getAttribute("MatteType");
      if (TextUtils.isEmpty(attribute)) {
        logDebug("load(), failed to parse attribute \"MatteType\"");
        return HResult.E_FAIL;
      } else {
        // Only these three exact, case-sensitive spellings are accepted; any other value fails the
        // load.
        if (attribute.equals("No")) {
          matteType = MatteType.MT_NONE;
          logDebug("load(), matteType \"MT_NONE\"");
        } else if (attribute.equals("Alpha")) {
          matteType = MatteType.MT_ALPHA;
          logDebug("load(), matteType \"MT_ALPHA\"");
        } else if (attribute.equals("A_Inv")) {
          matteType = MatteType.MT_ALPHAINV;
          logDebug("load(), matteType \"MT_ALPHAINV\"");
        } else {
          logDebug("load(), unknown \"MatteType\" attribute: %s", attribute);
          return HResult.E_FAIL;
        }
      }
    }

    // Visible
    {
      String attribute = xmlLayer.getAttribute("Visible");
      if (TextUtils.isEmpty(attribute)) {
        logDebug("load(), failed to parse attribute \"Visible\"");
        return HResult.E_FAIL;
      } else {
        // parseBoolean gives true only for "true" in any letter case; any other non-empty text,
        // such as "1", loads as false rather than failing.
        visible = Boolean.parseBoolean(attribute);
        logDebug("load(), visible \"%b\"", visible);
      }
    }

    // ParentId
    {
      String attribute = xmlLayer.getAttribute("ParentId");
      if (TextUtils.isEmpty(attribute)) {
        logDebug("load(), failed to parse attribute \"ParentId\"");
        return HResult.E_FAIL;
      } else {
        // -1 marks a layer without a parent; the drawing and outline methods check for exactly
        // that value.
        parentId = Integer.parseInt(attribute);
        logDebug("load(), parentId \"%d\"", parentId);
      }
    }

    // Type
    {
      String attribute = xmlLayer.getAttribute("Type");
      if (TextUtils.isEmpty(attribute)) {
        logDebug("load(), failed to parse attribute \"Type\"");
        return HResult.E_FAIL;
      } else if (attribute.equals("AVLayer")) {
        layerType = LayerType.LT_AV;
        logDebug("load(), type \"AVLayer\"");
      } else {
        logDebug("load(), invalid \"Type\" attribute: %s", attribute);
        return HResult.E_FAIL;
      }
    }

    // get child elements "Source", "Masks" and "Transform"
    Element xmlSource = null;
    Element xmlTransform = null;
    // Only direct child elements are scanned, with case-insensitive tag names; text and comment
    // nodes are skipped. A failed nested load breaks out of the loop, but the Source and Transform
    // presence checks below still run before hr is returned.
    NodeList list = xmlLayer.getChildNodes();
    for (int i = 0; i < list.getLength(); ++i) {
      if (!(list.item(i) instanceof Element)) {
        continue;
      }
      Element ele = (Element) list.item(i);
      if (ele.getTagName().equalsIgnoreCase("Source")) {
        // Recorded before loading, so a Source that fails to load still counts as present; a later
        // Source element replaces an earlier one.
        xmlSource = ele;

        // handle child element CLGSource
        source = new MediaSource();
        hr = source.load(ele);
        if (HResult.failed(hr)) {
          logDebug("load(), fail to call CLGSource.load()");
          break;
        }
      } else if (ele.getTagName().equalsIgnoreCase("Masks")) {
        // getElementsByTagName finds Mask elements at any depth under Masks, in document order.
        // Masks are appended to the existing list, so loading twice accumulates them.
        NodeList masks = ele.getElementsByTagName("Mask");
        for (int ind = 0; ind < masks.getLength(); ++ind) {
          Element xmlMask = (Element) masks.item(ind);
          logDebug("load(), CLGMask %d", ind);
          MaskAnimator aMask = new MaskAnimator();
          hr = aMask.load(xmlMask);
          if (HResult.failed(hr)) {
            logDebug("load(), fail to call CLGMask.load()");
            break;
          }
          // A mask with more than one key frame changes shape over time, so the cached outline
          // must not be reused; load clears the flag here and never sets it.
          if (aMask.keyFrames.size() > 1)
            singleMaskPath = false;
          this.masks.add(aMask);
        }
        // The inner break only leaves the mask loop, so the failure is checked again to stop
        // scanning the remaining children.
        if (HResult.failed(hr)) {
          break;
        }
      } else if (ele.getTagName().equalsIgnoreCase("Transform")) {
        xmlTransform = ele;

        // handle child element CLGTransform
        transform = new KeyFrameSet();
        hr = transform.load(ele);
        if (HResult.failed(hr)) {
          logDebug("load(), fail to call CLGTransform.load()");
          break;
        }
      }
    }

    if (null == xmlSource) {
      logDebug("load(), failed to get element \"Source\"");
      return HResult.E_FAIL;
    }

    if (null == xmlTransform) {
      logDebug("load(), failed to get element \"Transform\"");
      return HResult.E_FAIL;
    }

    // Either S_OK or the failure code from the first nested load that failed.
    return hr;
  }

  /**
   * Interpolates this layer's transform at progress and returns it without any parent transform
   * applied, or null on failure. The lower bound is the timeline's near plane, or 0 without a
   * timeline, and the upper bound is the composite's duration. The Transform fields are filled in
   * the mapping that setTransform reverses: anchor to translation, scale divided by 100 to
   * rotation, rotation to skew, position to scale; a scale of 50 therefore becomes 0.5.
   */
  @Override
  public Transform getTransformAt(float progress) {
    Transform ret = null;

    Layer2 item = getParent();
    if (null == item) {
      logError("getItemTransform(), failed to getParent()");
    } else {
      Composite composite = (Composite) item;
      if (null == composite) {
        logError("getItemTransform(), parent is not CLGComposite");
      } else {
        // get current frames at specified progress
        float vmin = timeline != null ? timeline.getNearPlane() : 0;
        InterpolatedValues values = transform.interpolate(
            progress, vmin, composite.getDuration(), expressionEnabled);
        if (null == values) {
          logError("getItemTransform(), failed to call m_transform.getInterpolatedValues()");
        } else {
          ret = new Transform();
          System.arraycopy(values.anchor, 0, ret.translation, 0, 3);
          for (int ind = 0; ind < 3; ++ind) {
            ret.rotation[ind] = values.scale[ind] / 100f;
          }
          System.arraycopy(values.rotation, 0, ret.skew, 0, 3);
          System.arraycopy(values.position, 0, ret.scale, 0, 3);
        }
      }
    }

    return ret;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Layer2 getParent() {
    return parent;
  }

  @Override
  public Path buildPath(float progress, float vmin) {
    return null;
  }

  /**
   * Returns the mask outline in view space, or null on failure or when expressions are enabled.
   * The layer matrix comes from the interpolated values and, when parentId is not -1, from the
   * parent layer's transform at the same progress; a missing parent or parent transform returns
   * null at once. The view matrix is post-concatenated, so it applies after the layer and parent
   * transforms.
   */
  @Override
  public Path getPath(float progress, Matrix viewMatrix) {
    Path ret = null;

    Layer2 item = getParent();
    if (null == item) {
      logError("getItemOutline(), failed to getParent()");
    } else {
      Composite composite = (Composite) item;
      if (null == composite) {
        logError("getItemOutline(), parent is not CLGComposite");
      } else {
        // The timeline is read without a null check, so setResources must have run first.
        float vmax = timeline.getNearPlane();
        // get current frames at specified progress
        InterpolatedValues values = transform.interpolate(
            progress, vmax, composite.getDuration(), expressionEnabled);
        if (null == values) {
          logError("getItemOutline(), failed to call m_transform.getInterpolatedValues()");
        } else {
          Transform parentTransform = null;
          if (-1 != parentId) {
            Layer2 parent = composite.getChildAt(parentId);
            if (null == parent) {
              logError("getItemOutline(), failed to call composite.getChildById(%d)", parentId);
              return null;
            } else {
              parentTransform = parent.getTransformAt(progress);
              if (null == parentTransform) {
                logError("getItemOutline(), failed to call layerItem.getItemTransform()");
                return null;
              }
            }
          }
          if (!expressionEnabled) {
            Matrix matrix = GeometryUtils.buildMatrix(values, (-1 == parentId) ? null : parentTransform);
            if (null == matrix) {
              logError("getItemOutline(), failed to call _build2DTransformMatrix()");
            } else {
              Path path = generateMaskOutline(progress, vmax, composite.getDuration());
              if (null == path) {
                logError("getItemOutline(), failed to call _generateMaskOutline()");
              } else {
                matrix.postConcat(viewMatrix);
                ret = new Path();
                // Transforming into a new Path leaves the copy from generateMaskOutline unchanged.
                path.transform(matrix, ret);
              }
            }
          }
        } // valid transform
      } // valid composition
    }

    return ret;
  }

  /**
   * Stores the argument as this layer's parent, the value getParent returns; drawCompositeItem
   * calls this on the target layer to attach the composition. Null gives E_INVALIDARG and keeps
   * the current value.
   */
  @Override
  public HResult addChild(Layer2 child) {
    if (null == child) {
      return HResult.E_INVALIDARG;
    }
    HResult ret = HResult.S_OK;
    parent = child;
    return ret;
  }

  /**
   * Draws the layer on the canvas from setResources at the given progress. A hidden layer, or a
   * time outside inPoint to outPoint, returns S_OK without drawing. Otherwise it interpolates the
   * transform, adds the parent layer's transform when parentId is not -1, and by source type
   * either delegates to drawCompositeItem or fills the mask outline with a solid paint. Enabled
   * expressions give E_NOTIMPL; a missing source or parent, or an unknown source type, gives
   * E_FAIL.
   */
  @Override
  public HResult applyTransform(float progress, Matrix viewMatrix) {
    if (!visible) {
      return HResult.S_OK;
    }
    HResult hr = HResult.S_OK;

    Layer2 item = getParent();
    if (null == item) {
      logError("draw(), fail to get parent.");
      hr = HResult.E_FAIL;
    } else {
      Composite composite = (Composite) item;
      if (null == composite) {
        logError("draw(), parent is not a composite.");
        hr = HResult.E_FAIL;
      } else {
        logError("draw(), id %d(%s), progress %f", layerId, name, progress);
        // Current time is the composite duration scaled by progress; with a duration of 10 and
        // progress 0.25 it is 2.5, so a layer with inPoint 3 is skipped as not yet started. Both
        // bounds are inclusive.
        float currTime = composite.getDuration() * progress;
        if (inPoint > currTime || outPoint < currTime) {
          logError("draw(), currTime %f out of range (%f, %f))", currTime, inPoint, outPoint);
        } else {
          // get current frames at specified progress
          InterpolatedValues values = transform.interpolate(
              progress, timeline.getNearPlane(), composite.getDuration(), expressionEnabled);
          if (null == values) {
            logError("draw(), fail to get transform keyframe data.");
            hr = HResult.E_FAIL;
          } else {
            Transform parentTransform = null;
            if (-1 != parentId) {
              Layer2 parent = composite.getChildAt(parentId);
              if (null == parent) {
                logError("draw(), fail to call getChildById(%d).", parentId);
                hr = HResult.E_FAIL;
                logError("draw(), id %d(%s), progress %f, done with result %s", layerId, name, progress, hr);
                return hr;
              } else {
                parentTransform = parent.getTransformAt(progress);
              }
            }
            if (expressionEnabled) {
              hr = HResult.E_NOTIMPL;
            } else {
              Matrix matrix = GeometryUtils.buildMatrix(values, (-1 == parentId) ? null : parentTransform);
              if (null == source) {
                logError("draw(), m_source is null.");
                hr = HResult.E_FAIL;
              } else if (source.sourceType == SourceType.ST_COMPITEM) {
                // The view matrix is appended to the layer matrix before delegation, so the
                // referenced composition draws with this layer's placement.
                matrix.postConcat(viewMatrix);
                return drawCompositeItem(progress, matrix);
              } else if (source.sourceType == SourceType.ST_SOLID) {
                // get paint
                if (null == paint) {
                  // The paint is built only on first use, but its alpha and color are set for
                  // every drawn frame, so opacity changes are picked up. The opacity is a
                  // percentage; for example, an opacity of 50 gives alpha 127.
                  paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                  paint.setStyle(Paint.Style.FILL);
                }
                // Colour channels are fractions from 0 to 1 scaled to 0 to 255; a channel of 0.5
                // becomes 127 after the int cast truncates.
                paint.setColor(Color.argb(((int) (values.opacity[0] * 255 / 100)),
                    (int) (source.color[0] * 255),
                    (int) (source.color[1] * 255),
                    (int) (source.color[2] * 255)));
                // create mask geometry
                Path path = generateMaskOutline(progress, timeline.getNearPlane(), composite.getDuration());
                if (null == path) {
                  logError("draw(), failed to call _generateMaskOutline()");
                  hr = HResult.E_FAIL;
                } else {
                  // transform
                  matrix.postConcat(viewMatrix);
                  Path dist = new Path();
                  path.transform(matrix, dist);
                  // matte
                  if (-1 != matteId) {
                    dist = GeometryUtils.getMattedOutline(progress, getParent(),
                        matteId, matteType, viewMatrix, dist);
                    if (null == dist) {
                      logError("draw(), failed to call _getMattedOutline()");
                      hr = HResult.E_FAIL;
                    } else {
                      // finally, draw!
                      canvas.drawPath(dist, paint);
                    }
                  } else {
                    // finally, draw!
                    canvas.drawPath(dist, paint);
                  }
                }
              } else {
                logError("draw(), invalid source type %s", source.sourceType);
                hr = HResult.E_FAIL;
              }
            }
          } // valid transform
        }// valid time
      }// valid composition
    }
    logError("draw(), id %d(%s), progress %f, done with result %s", layerId, name, progress, hr);
    return hr;
  }

  /**
   * Supplies the canvas and timeline settings shared by the drawing and outline methods; it must
   * run before applyTransform or getPath read them. It returns S_OK unconditionally.
   */
  @Override
  public HResult setResources(Canvas canvas, CanvasSettings settings) {
    this.canvas = canvas;
    timeline = settings;
    return HResult.S_OK;
  }

  /**
   * The depth reported is the layer id itself.
   */
  @Override
  public int getDepth() {
    return layerId;
  }

  /**
   * Returns one line for this layer, indented by two dots per depth level; depth 2 gives a "...."
   * prefix. The hash code helps tell apart instances with the same id.
   */
  @Override
  public List<String> describe(int depth) {
    List<String> names = new ArrayList<String>();

    String prefix = "";
    for (int ind = 0; ind < depth; ++ind) {
      prefix += "..";
    }
    names.add(prefix + "[CLGAVLayer " + this.hashCode() + ", id " + layerId + ", name " + name
        + ", layerType " + layerType + "]\n");

    return names;
  }

  // -------------------------------------------------------------------------
  // public methods
  // -------------------------------------------------------------------------

  public HResult drawCompositeItem(float progress, Matrix transform) {
    // Draws the layer named by source.compName in place of this one. The composition is this
    // layer's parent's parent, and its children are scanned through getSibling in index order. The
    // first child whose name matches gets this layer's canvas and timeline, gets the composition
    // as its parent through addChild, and is drawn with the given matrix. A child without a name
    // stops the scan with E_FAIL.
    HResult hr = HResult.S_OK;
    boolean bValid = false;

    Layer2 composition = parent.getParent();
    if (null != composition) {
      int count = composition.getChildCount();
      for (int ind = 0; ind < count; ++ind) {
        Layer2 layer = composition.getSibling(ind);
        String name = layer.getName();
        if (null != name) {
          if (name.equals(source.compName)) {
            bValid = true;
            hr = layer.setResources(canvas, timeline);
            if (HResult.failed(hr)) {
              logError("_compItemDraw(), failed to call comp.setResources()");
              break;
            }
            hr = layer.addChild(composition);
            if (HResult.failed(hr)) {
              logError("_compItemDraw(), failed to call comp.setParent()");
              break;
            }
            // The matched layer's own result is returned; the loop stops at the first match even
            // if later children share the name.
            hr = layer.applyTransform(progress, transform);
            break;
          }
        } else {
          logError("_compItemDraw(), cannot get name of chile %d", ind);
          hr = HResult.E_FAIL;
          break;
        }
      }
      HResult.failed(hr);
    } else {
      logError("_compItemDraw(), cannot get project");
      hr = HResult.E_FAIL;
    }

    // A scan that succeeded but never matched is still a failure.
    if (HResult.isSucceeded(hr) && !bValid) {
      logError("_compItemDraw(), not found");
      hr = HResult.E_FAIL;
    }

    return hr;
  }

  /**
   * Builds the outline combined from all masks, reusing the cached path when allowed.
   *
   * @return a copy of the combined outline, or null on failure
   */
  public Path generateMaskOutline(float progress, float vmin, float vmax) {
    // The cached path is reused only when singleMaskPath is set and a path exists; otherwise each
    // mask's vertices at this progress are rebuilt into a path and combined. The cache is
    // overwritten on each rebuild even when reuse is off. A mask that yields no vertices or no
    // path stops the build and returns null, leaving the previous cache in place.
    HResult hr = HResult.S_OK;
    List<Path> paths = new ArrayList<Path>();
    // check out result buffer
    if (!singleMaskPath || null == cachedMaskPath) {
      // generate geometries from interpolated masks
      for (int ind = 0; ind < masks.size(); ++ind) {
        List<Keyframe.Vertex> vertices = masks.get(ind).getPoints(progress, vmin, vmax);
        if (null == vertices) {
          logError("_generateMaskOutline(), failed to call getInterpolatedMask() from mask %d", ind);
          hr = HResult.E_FAIL;
          break;
        } else {
          Path path = GeometryUtils.buildPath(vertices);
          if (null != path) {
            paths.add(path);
          } else {
            logError("_generateMaskOutline(), failed to call _verticesToPathGeometry() from mask %d", ind);
            hr = HResult.E_FAIL;
            break;
          }
        }
      }

      if (!HResult.failed(hr)) {
        // combine operations defined by mask
        cachedMaskPath = GeometryUtils.combinePaths(paths, masks);
        if (null == cachedMaskPath) {
          logError("_generateMaskOutline(), failed to call _combinePathGeometries()");
        } else {
          // A copy is returned so callers never hold the cached instance itself.
          return new Path(cachedMaskPath);
        }
      }
    } else { // valid cached path
      return new Path(cachedMaskPath);
    }

    return null;
  }

  /**
   * Writes one component of value into the matching key-frame list at time. The Transform fields
   * map as in getTransformAt: translation to anchor points, scale to positions, rotation to
   * scales, skew to rotations. An existing key frame whose time approximately equals time is
   * overwritten; otherwise a new hold key frame is added and the list re-sorted. Types other than
   * the seven handled return E_INVALIDARG.
   */
  public HResult setTransform(float time, KeyFrameType type, Transform value) {
    List<Keyframe> keys;
    float[] items;
    switch (type) {
      case KT_ANCHORPOINT:
        keys = transform.anchorPoints;
        items = value.translation;
        break;
      case KT_POSITION:
        keys = transform.positions;
        items = value.scale;
        break;
      case KT_POSITIONX:
        keys = transform.positionXs;
        items = value.scale;
        break;
      case KT_POSITIONY:
        keys = transform.positionYs;
        items = value.scale;
        break;
      case KT_POSITIONZ:
        keys = transform.positionZs;
        items = value.scale;
        break;
      case KT_SCALE:
        keys = transform.scales;
        items = value.rotation;
        // Scales are stored as percentages, so a rotation value of 0.5 is written as 50. The
        // multiply works on value's own array, so the caller's Transform keeps the percentages
        // afterwards.
        for (int ind = 0; ind < 3; ++ind) {
          items[ind] *= 100;
        }
        break;
      case KT_ROTATION:
        keys = transform.rotations;
        items = value.skew;
        break;
      default:
        return HResult.E_INVALIDARG;
    }
    // search for a key frame at the given time
    int ind = 0;
    for (; ind < keys.size(); ++ind) {
      if (GeometryUtils.approxEquals(keys.get(ind).time, time)) {
        break;
      }
    }
    if (ind < keys.size()) {
      // update existing key frame
      if (KeyFrameType.KT_POSITIONX == type) {
        keys.get(ind).values[0] = items[0];
      } else if (KeyFrameType.KT_POSITIONY == type) {
        keys.get(ind).values[0] = items[1];
      } else if (KeyFrameType.KT_POSITIONZ == type) {
        keys.get(ind).values[0] = items[2];
      } else {
        for (int ind1 = 0; ind1 < 3; ++ind1) {
          keys.get(ind).values[ind1] = items[ind1];
        }
      }
    }
    // add new if not found
    if (ind == keys.size()) {
      Keyframe key = new Keyframe();
      key.time = time;
      key.keyframeType = type;
      // Hold interpolation on both sides keeps the written value constant until the next key
      // frame.
      key.outType = key.inType = InterpolationType.IT_HOLD;
      if (KeyFrameType.KT_POSITIONX == type) {
        key.values[0] = items[0];
      } else if (KeyFrameType.KT_POSITIONY == type) {
        key.values[0] = items[1];
      } else if (KeyFrameType.KT_POSITIONZ == type) {
        key.values[0] = items[2];
      } else {
        for (int ind2 = 0; ind2 < 3; ++ind2) {
          key.values[ind2] = items[ind2];
        }
      }
      keys.add(key);
      // Sorting uses Keyframe's natural ordering, so the final position of the new key depends on
      // its compareTo.
      Collections.sort(keys);
    }
    return HResult.S_OK;
  }

  /**
   * Copies the loaded description: scalar fields plus copies of the source, each mask and the
   * transform made by their own copy methods. Paint, canvas, timeline, parent, cached mask path
   * and singleMaskPath keep their defaults, so the copy needs setResources and addChild before it
   * can draw.
   */
  public AvLayer copy() {
    AvLayer layer = new AvLayer();
    layer.layerId = layerId;
    layer.name = name;
    layer.inPoint = inPoint;
    layer.outPoint = outPoint;
    layer.matteId = matteId;
    layer.matteType = matteType;
    layer.visible = visible;
    layer.parentId = parentId;
    layer.layerType = layerType;
    layer.expressionEnabled = expressionEnabled;
    layer.source = (null != source) ? source.copy() : null;
    for (int ind = 0; ind < masks.size(); ++ind) {
      MaskAnimator mask = masks.get(ind).copy();
      layer.masks.add(mask);
    }
    layer.transform = transform != null ? transform.copy() : null;
    return layer;
  }

  /**
   * Builds this layer's 2D matrix without parent or view transforms: scale by the fraction in
   * rotation about the anchor in translation, rotate by skew[0] degrees about the same anchor,
   * then move the anchor to the position held in scale. With anchor (50, 50), position (100, 100),
   * scale 1 and no rotation, the anchor point maps to (100, 100). getTransformAt must succeed, as
   * its result is used without a check.
   */
  public Matrix buildMatrix(float progress) {
    Transform tform = getTransformAt(progress);
    Matrix matrix = new Matrix();
    matrix.setScale(tform.rotation[0], tform.rotation[1], tform.translation[0], tform.translation[1]);
    matrix.postRotate(tform.skew[0], tform.translation[0], tform.translation[1]);
    matrix.postTranslate(tform.scale[0] - tform.translation[0], tform.scale[1] - tform.translation[1]);
    return matrix;
  }

  // -------------------------------------------------------------------------
  // logging (no output)
  // -------------------------------------------------------------------------

  public final void logError(String sFormat, Object... args) {}

  /**
   * Both logging methods have empty bodies, so every message and argument passed to them is
   * discarded.
   */
  public final void logDebug(String sFormat, Object... args) {}

}
